/*
 * Checks that choosing the last main menu item with fire destroys the MIDlet and writes the
 * current score into record 2 of the "c2sraiden" store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception
	{
		Phone.menuItem(6);
		Phone.set("score", 900);
		Phone.pressAction(Canvas.FIRE);
		// The destroyed flag is a declared field of the emulator's MIDlet class, so it is read
		// through reflection.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(Phone.midlet));
		byte[] scores = RecordStore.openRecordStore("c2sraiden", false).getRecord(2);
		assertEquals(900, Phone.canvas.readInt(scores, 0));
	}
}
