/*
 * Plays the game through every level by jumping each one straight to its boss and firing until the
 * boss falls. beatBoss freezes play, empties the enemies, points the spawner and the map at the
 * end of the level, then resumes with fire pressed. It loops until the canvas schedules the level
 * end. nextLevel then waits until the following level and stage are playing, so the two calls
 * alternate. Six bosses, levels 1 to 3 in stage 0 and again in stage 1, end the run back at the
 * title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest
{
	/**
	 * The nextGameState value that the canvas sets once a boss is beaten.
	 */
	static final int LEVEL_END = 4;

	/** Moves play to the end of the map, where the boss comes, and fires at it until it is beaten. */
	static void beatBoss()
	{
		Phone.freeze();
		Phone.quiet();
		byte[] data = Phone.canvas.dataBuffer;
		int table = Phone.get("spawnTableAdr");
		// Steps back from the 0xff that ends the last, empty list to the 0xff before it. With
		// spawnPos there, the spawner next reads the list in between, which the wait below expects
		// to bring the boss.
		int bossList = Phone.lastListEnd() - 1;
		while (data[table + bossList] != -1)
			bossList--;
		Phone.set("spawnPos", bossList);
		// Map rows are 10 bytes from offset 32 of dataBuffer. This finds the first row from 8 on
		// whose first byte is 0xff and puts mapRow one row before it.
		int endRow = 8;
		while (data[endRow * 10 + 32] != -1)
			endRow++;
		Phone.set("mapRow", endRow - 1);
		Phone.set("autoFire", 0);
		Phone.resume();
		// the boss comes with its hit points, one more in the second round
		Phone.waitFor(() -> Phone.type(105) == 13, 5000);
		// The boss takes slot 105 as type 13, and its hits are bits 17..23 of the slot's third int
		// (index 107): 60 in stage 0 and 61 in stage 1.
		assertEquals(60 + Phone.get("stage"), Phone.enemies()[107] >> 17 & 0x7f);
		Phone.press(Canvas.KEY_NUM5);
		long end = System.currentTimeMillis() + 60000;
		// Lives are set back to 3 on every pass so that the boss's fire cannot end the run first;
		// after 60 s the test fails.
		while (!(Phone.get("nextGameState") == LEVEL_END && Phone.get("timeout") > 0))
		{
			assertTrue("boss not beaten", System.currentTimeMillis() < end);
			Phone.set("lives", 3);
			Phone.sleep(50);
		}
	}

	static String message()
	{
		Phone.sleep(100);
		return ((String[]) Phone.value("resultMessage"))[0];
	}

	static void nextLevel(int level, int stage)
	{
		Phone.waitFor(() -> Phone.get("level") == level && Phone.get("stage") == stage && Phone.state() == Phone.PLAYING, 20000);
	}

	@Test
	public void bossesEndTheLevelsThroughTheSecondRound()
	{
		Phone.newGame();
		int score = Phone.get("score");
		int bombs = Phone.get("bombs");
		beatBoss();
		// level end: tune, blast, message and bonus
		assertTrue(Phone.get("score") >= score + 10000);
		assertEquals(4, Phone.get("soundIndex"));
		assertEquals(0, Phone.countType(Phone.enemies(), 22));
		assertEquals(" \u5b8c\u6210\u4efb\u52a1", message());
		int lives = Phone.get("lives");
		int kept = Phone.get("score");
		nextLevel(2, 0);
		assertEquals(kept, Phone.get("score"));
		assertEquals(lives, Phone.get("lives"));
		assertEquals(bombs, Phone.get("bombs"));
		assertEquals(2, Phone.get("savedLevel"));
		// Each pair is the {level, stage} that follows a boss: 3-0, then the second round 1-1, 2-1
		// and 3-1. The boss of 3-1, beaten below, ends the game.
		int[][] order = {{3, 0}, {1, 1}, {2, 1}, {3, 1}};
		for (int[] next : order)
		{
			beatBoss();
			nextLevel(next[0], next[1]);
		}
		beatBoss();
		assertEquals("   \u606d\u559c!", message());
		int last = Phone.get("score");
		Phone.waitFor(() -> Phone.state() == Phone.INTRO, 20000);
		assertEquals(1, Phone.get("level"));
		assertEquals(0, Phone.get("stage"));
		// the score at the end, with the points of the parts that the blast destroyed
		assertTrue(Phone.canvas.highScores[0] >= last);
		assertEquals(0, Phone.get("score"));
	}

	@Test
	public void continueStartsTheSavedLevel()
	{
		Phone.title();
		// saved progress: 1-3
		Phone.set("savedLevel", 3);
		Phone.set("savedStage", 0);
		Phone.menuItem(0);
		Phone.pressAction(Canvas.FIRE);
		nextLevel(3, 0);
		assertEquals(0, Phone.get("score"));
		assertEquals(3, Phone.get("lives"));
		beatBoss();
		nextLevel(1, 1);
	}
}
