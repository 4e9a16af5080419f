/*
 * Drives the main menu opened from the title. Items 0 to 6 lead to screens by number: help 12,
 * high scores 10, options 11 and about 13. The right soft key or fire returns from each screen to
 * the menu, and from the menu to the title. Each test leaves the menu before it ends, because all
 * tests share one running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest
{
	/** Opens a main menu item and checks the screen it shows. */
	static void open(int item, int screen)
	{
		Phone.menuItem(item);
		Phone.pressAction(Canvas.FIRE);
		assertEquals(screen, Phone.state());
	}

	@Test
	public void mainMenuWrapsAndHidesContinueAtTheStart()
	{
		Phone.menuItem(1);
		RaidenCanvas canvas = Phone.canvas;
		assertEquals(3, canvas.leftSoftLabel);
		assertEquals(5, canvas.rightSoftLabel);
		// While savedLevel is 1, item 0 is hidden, so up from item 1 wraps to 6 and down from 6
		// wraps back to 1.
		Phone.pressAction(Canvas.UP);
		assertEquals(6, canvas.menuIndexMain);
		Phone.pressAction(Canvas.DOWN);
		assertEquals(1, canvas.menuIndexMain);
		// with saved progress past 1-0 the list starts at 读取
		Phone.set("savedLevel", 2);
		Phone.pressAction(Canvas.UP);
		assertEquals(0, canvas.menuIndexMain);
		Phone.pressAction(Canvas.UP);
		assertEquals(6, canvas.menuIndexMain);
		// Progress is set back so that later tests see the menu without item 0.
		Phone.set("savedLevel", 1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.state() == Phone.INTRO, 2000);
	}

	@Test
	public void helpHasThreePages()
	{
		// Item 2 opens help (screen 12). Three downs stop at page 2, so the pages run 0..2 and do
		// not wrap.
		open(2, 12);
		for (int i = 0; i < 3; i++)
			Phone.pressAction(Canvas.DOWN);
		assertEquals(2, Phone.canvas.helpPage);
		Phone.pressAction(Canvas.UP);
		assertEquals(1, Phone.canvas.helpPage);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.LEVEL_MENU, Phone.state());
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void highScoresAreKeptInTheRecordStore()
	{
		Phone.set("score", 4200);
		// what the game does when a run ends
		Phone.canvas.updateHighScores();
		Phone.canvas.saveRecords();
		// Item 3 opens the high score screen, state 10, and fire returns to the menu.
		open(3, 10);
		assertEquals(4200, Phone.canvas.highScores[0]);
		// a restarted MIDlet reads them back
		assertEquals(4200, new RaidenCanvas(Phone.midlet).highScores[0]);
		Phone.pressAction(Canvas.FIRE);
		assertEquals(Phone.LEVEL_MENU, Phone.state());
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void soundOptionSwitchesTheClipsOff()
	{
		open(4, 11);
		// In the options screen the left soft key sets settings[0] to 1, which is sound off.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, Phone.canvas.settings[0]);
		// with sound off a new game plays no clip
		Phone.press(Phone.RIGHT_SOFT);
		// Three ups from item 4 reach item 1, the one that starts a new game.
		Phone.pressAction(Canvas.UP);
		Phone.pressAction(Canvas.UP);
		Phone.pressAction(Canvas.UP);
		assertEquals(1, Phone.canvas.menuIndexMain);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(() -> Phone.state() == Phone.PLAYING, 5000);
		Phone.sleep(300);
		// In the Sound stub, state 0 means playing, so any other state shows that the level tune
		// was not started.
		assertTrue(Phone.canvas.soundClips[0].getState() != 0);
		Phone.canvas.saveRecords();
		// A new canvas reads the setting back from the record store. settings[0] is then set back
		// to 0 so that later tests run with sound.
		assertEquals(1, new RaidenCanvas(Phone.midlet).settings[0]);
		Phone.canvas.settings[0] = 0;
		Phone.call("backToTitle");
	}

	@Test
	public void aboutShowsTheContacts()
	{
		open(5, 13);
		// About shows right soft label 5, as the main menu does, and fire returns to the menu.
		assertEquals(5, Phone.canvas.rightSoftLabel);
		Phone.pressAction(Canvas.FIRE);
		assertEquals(Phone.LEVEL_MENU, Phone.state());
		Phone.press(Phone.RIGHT_SOFT);
	}
}
