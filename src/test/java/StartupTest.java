/*
 * Watches the first start of the MIDlet, from the splash (state 1) through the load to the title.
 * It polls gameState every 2 ms and records each new state. Phone.start launches the game only
 * once per JVM, so the splash is seen only if this test runs first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void splashGivesWayToTheLoadAndTheTitle()
	{
		RaidenCanvas canvas = Phone.start();
		List<Integer> states = new ArrayList<Integer>();
		boolean skipped = false;
		while (Phone.state() != Phone.INTRO)
		{
			int state = Phone.state();
			// State 0 is left out and repeats are collapsed, so the list is the order of screens,
			// starting 1 and then 3.
			if (state != 0 && (states.isEmpty() || states.get(states.size() - 1) != state))
				states.add(state);
			if (state == 1 && !skipped && Phone.get("splashFrame") >= 3)
			{
				// any key cuts the splash short
				Phone.press(Canvas.KEY_NUM5);
				// A key pressed at splashFrame 3 or later jumps it to 19 or beyond.
				assertTrue(Phone.get("splashFrame") >= 19);
				skipped = true;
			}
			if (state == Phone.LOAD)
			{
				// During the first load firstLoad is 1, and pages 2 and 3 are already loaded.
				assertEquals(1, Phone.get("firstLoad"));
				assertNotNull(canvas.pageImages[2]);
				assertNotNull(canvas.pageImages[3]);
			}
			Phone.sleep(2);
		}
		assertTrue(skipped);
		assertEquals(Integer.valueOf(1), states.get(0));
		assertTrue(states.toString(), states.indexOf(Phone.LOAD) > 0);
		// every image was loaded, the grey copies of the boss parts built
		assertEquals(158, Phone.get("frame"));
		Image[] images = (Image[]) Phone.value("images");
		for (int i = 60; i < 114; i++)
			assertNotNull("image " + i, images[i]);
		assertNotNull(images[118]);
		assertNotNull(images[138]);
		// title: 菜单 / 开始, the map scrolls under the title art
		assertEquals(1, canvas.leftSoftLabel);
		assertEquals(2, canvas.rightSoftLabel);
		int row = Phone.get("mapRow");
		Phone.waitFor(() -> Phone.get("mapRow") != row, 3000);
		// read once a whole frame is on the screen, not halfway through its painting
		Phone.waitFor(() -> Phone.pixel(64, 20) == 0xdc781e && Phone.pixel(64, 110) == 0x5aa0dc, 2000);
	}
}
