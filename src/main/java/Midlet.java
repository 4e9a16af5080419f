import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

	private RaidenCanvas screen = null;

	protected void startApp() {

		// startApp also runs on each resume, so the canvas and its thread are created only once.
		if (screen == null) {
			screen = new RaidenCanvas(this);
			screen.startThread();
		} else if (Display.getDisplay(this).getCurrent() == screen) {
			// Setting the current screen again makes MicroEmulator hide it after showing it, which
			// would leave the game paused.
			screen.showNotify();
		} else {
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	protected void pauseApp() {

		if (screen != null) {
			screen.onPause();
		}
		notifyPaused();
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null) {
			screen.exitGame();
		}
	}
}
