/*
 * Plays the running game through its keys. The tests cover movement, shooting, pickups, the bomb,
 * enemies, lost lives, the menus and pause, the tune, and the enemy script codes. Most follow one
 * pattern: newGame, freeze in the in-game menu, quiet to clear the enemies and stop the spawner,
 * spawn the enemies under test at screen positions, then resume and wait on canvas fields. The
 * enemies array has three ints per slot: type 0 is an empty slot and type 31 an enemy exploding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest
{
	/**
	 * Keeps the key down for real time so that the game loop sees it over many frames. Distances
	 * then depend on the time held, so the asserts below use moves long enough to reach a limit.
	 */
	static void hold(int gameAction, long millis)
	{
		int key = Phone.canvas.getKeyCode(gameAction);
		Phone.canvas.keyPressed(key);
		Phone.sleep(millis);
		Phone.canvas.keyReleased(key);
	}

	static int[] ints(String name)
	{
		return (int[]) Phone.value(name);
	}

	@Test
	public void newGameFliesInScrollsAndSteers()
	{
		Phone.title();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.state() == Phone.PLAYING, 10000);
		// During the fly-in the ship starts below y 100 and rises to it while flyIn counts down to
		// 0.
		assertTrue(Phone.get("playerY") > 100);
		Phone.waitFor(() -> Phone.get("flyIn") == 0, 3000);
		assertEquals(100, Phone.get("playerY"));
		assertEquals(1, Phone.get("level"));
		assertEquals(0, Phone.get("stage"));
		assertEquals(3, Phone.get("lives"));
		assertEquals(3, Phone.get("bombs"));
		// the level tune plays
		assertEquals(0, Phone.get("soundIndex"));
		assertEquals(0, Phone.canvas.soundClips[0].getState());
		Phone.freeze();
		Phone.quiet();
		Phone.resume();
		// The map keeps scrolling by itself while playing. The keys move the ship between its
		// limits: x 0 with scrollX 3 at the left, x 114 with scrollX 30 at the right, and y 0 to
		// 110.
		int row = Phone.get("mapRow");
		hold(Canvas.LEFT, 1000);
		assertTrue(Phone.get("mapRow") > row);
		assertEquals(0, Phone.get("playerX"));
		assertEquals(3, Phone.get("scrollX"));
		hold(Canvas.RIGHT, 1500);
		assertEquals(114, Phone.get("playerX"));
		assertEquals(30, Phone.get("scrollX"));
		hold(Canvas.UP, 1500);
		assertEquals(0, Phone.get("playerY"));
		hold(Canvas.DOWN, 1500);
		assertEquals(110, Phone.get("playerY"));
	}

	@Test
	public void shotsHitEnemiesThatExplodeAndScore()
	{
		Phone.newGame();
		Phone.freeze();
		Phone.quiet();
		// Type 3 is placed straight above the ship, where its shots fly.
		int slot = Phone.spawn(3, Phone.get("playerX"), 30);
		int score = Phone.get("score");
		Phone.resume();
		Phone.press(Canvas.KEY_NUM0);
		// Type 32 is the player's basic shot.
		Phone.waitFor(() -> Phone.countType(ints("playerShots"), 32) > 0, 1000);
		Phone.sleep(160);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor(() -> Phone.type(slot) == 31, 3000);
		Phone.waitFor(() -> Phone.enemies()[slot] == 0, 3000);
		// Type 3 is worth 300, as grantPoints gives in RulesTest.
		assertEquals(score + 300, Phone.get("score"));
	}

	@Test
	public void pickupsChangeTheWeapons()
	{
		Phone.newGame();
		Phone.freeze();
		Phone.quiet();
		// a carrier shot down drops the red/blue power-up
		Phone.spawn(2, Phone.get("playerX") - 5, 20);
		Phone.resume();
		Phone.press(Canvas.KEY_NUM5);
		// Type 36 is the power-up that the carrier drops.
		Phone.waitFor(() -> Phone.countType(Phone.enemies(), 36) == 1, 5000);
		Phone.press(Canvas.KEY_NUM5);
		Phone.freeze();
		Phone.quiet();
		// These are references to the canvas's arrays, so the asserts below see its later writes
		// for as long as the canvas keeps the same arrays.
		int[] powerLevels = ints("powerLevels");
		int[] weaponState = ints("weaponState");
		// taken while red: a stronger spread
		Phone.spawn(36, Phone.get("playerX"), Phone.get("playerY"));
		Phone.resume();
		Phone.waitFor(() -> Phone.countType(Phone.enemies(), 36) == 0, 2000);
		// Red gives weaponState[0] 0 and raises powerLevels[0] from 0 to 1.
		assertEquals(0, weaponState[0]);
		assertEquals(1, powerLevels[0]);
		// taken while blue: the laser
		Phone.freeze();
		int blue = Phone.spawn(36, Phone.get("playerX"), Phone.get("playerY"));
		// Adding 4 << 24 to the slot's first int makes the drop blue. Taking it sets
		// weaponState[0] to 1, and the laser then fires three type 34 shots.
		Phone.enemies()[blue] += 4 << 24;
		Phone.resume();
		Phone.waitFor(() -> Phone.countType(Phone.enemies(), 36) == 0, 2000);
		assertEquals(1, weaponState[0]);
		Phone.sleep(200);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor(() -> Phone.countType(ints("playerShots"), 34) == 3, 1000);
		// M: straight missiles
		Phone.freeze();
		Phone.spawn(38, Phone.get("playerX"), Phone.get("playerY"));
		Phone.resume();
		Phone.waitFor(() -> Phone.countType(Phone.enemies(), 38) == 0, 2000);
		assertEquals(1, weaponState[1]);
		assertEquals(1, powerLevels[1]);
		Phone.sleep(800);
		Phone.press(Canvas.KEY_NUM0);
		// The missiles appear as a single type 41 among the player shots.
		Phone.waitFor(() -> Phone.countType(ints("playerShots"), 41) == 1, 1000);
		// type 40 leaves a bomb, type 44 scores without exploding
		Phone.freeze();
		Phone.quiet();
		int bombs = Phone.get("bombs");
		Phone.spawn(40, Phone.get("playerX") - 1, 30);
		int scoring = Phone.spawn(44, Phone.get("playerX"), 0);
		int score = Phone.get("score");
		Phone.resume();
		Phone.press(Canvas.KEY_NUM5);
		boolean exploded = false;
		long end = System.currentTimeMillis() + 4000;
		// Polls without sleeping so that a brief type 31 is not missed between two reads.
		while (Phone.enemies()[scoring] != 0 && System.currentTimeMillis() < end)
			exploded |= Phone.type(scoring) == 31;
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(bombs + 1, Phone.get("bombs"));
		assertFalse(exploded);
		// The bound counts 1000 for type 44, the amount grantPoints gives it, plus another 300.
		assertTrue(Phone.get("score") >= score + 300 + 1000);
	}

	@Test
	public void bombBlastsEnemiesAndShotsAround()
	{
		Phone.newGame();
		Phone.freeze();
		Phone.quiet();
		int enemy = Phone.spawn(3, Phone.get("playerX"), 50);
		int shot = Phone.spawn(33, Phone.get("playerX") + 20, 60);
		// a shot's life and a standing speed, as an enemy's fire sets them
		Phone.enemies()[shot] += 31 << 19;
		Phone.enemies()[shot + 1] += (32 << 26) + (32 << 10);
		Phone.resume();
		// Star drops a bomb. The two presses together use only one bomb, 3 to 2, and the blast
		// shows as a type 43 player shot.
		Phone.press(Canvas.KEY_STAR);
		Phone.press(Canvas.KEY_STAR);
		assertEquals(2, Phone.get("bombs"));
		assertEquals(1, Phone.countType(ints("playerShots"), 43));
		// bombState goes to 2 and then back to 0 while the blast runs. Afterwards the enemy and
		// the enemy shot near the ship are either gone or exploding.
		Phone.waitFor(() -> Phone.get("bombState") == 2, 2000);
		Phone.waitFor(() -> Phone.get("bombState") == 0, 2000);
		assertTrue(Phone.enemies()[enemy] == 0 || Phone.type(enemy) == 31);
		assertTrue(Phone.enemies()[shot] == 0 || Phone.type(shot) == 31);
	}

	@Test
	public void enemiesSpawnMoveAndFire()
	{
		Phone.newGame();
		// the first rows bring aimed and fixed fire
		Phone.waitFor(() -> Phone.countType(Phone.enemies(), 3) > 0, 5000);
		Phone.waitFor(() -> Phone.countType(Phone.enemies(), 33) > 0, 3000);
		Phone.freeze();
		Phone.quiet();
		// a turret left of the ship turns to it
		int turret = Phone.spawn(21, Phone.get("playerX") - 40, Phone.get("playerY"));
		// a mother ship releases a child
		Phone.spawn(5, 60, 0);
		// spawn code 61 loads the cue, 62 plays it
		byte[] data = Phone.canvas.dataBuffer;
		int table = Phone.get("spawnTableAdr");
		// Looks from offset 9 for a 61 code right after a 0xff list end. spawnPos set on that 0xff
		// makes the spawner read the 61 next.
		int at = 9;
		while (data[table + at] != 61 || data[table + at - 1] != -1)
			at++;
		int cue = at;
		Phone.set("spawnPos", cue - 1);
		Phone.resume();
		Phone.sleep(200);
		int[][] drawn = (int[][]) Phone.value("spritePositions");
		// Row (105 - slot) / 3 of spritePositions holds where the slot was drawn, counting down
		// from slot 105; for example, slot 69 is row 12.
		assertEquals(60 + 70 + 2, drawn[(105 - turret) / 3][0]);
		// Type 6 is the child that the mother ship releases, and soundIndex 3 is the cue that code
		// 62 plays.
		Phone.waitFor(() -> Phone.countType(Phone.enemies(), 6) > 0, 3000);
		Phone.waitFor(() -> Phone.get("soundIndex") == 3, 3000);
		Phone.waitFor(() -> Phone.get("spawnPos") > cue + 2, 3000);
		assertEquals(0, Phone.canvas.soundClips[0].getState());
	}

	@Test
	public void hitsCostLivesUntilGameOver()
	{
		Phone.newGame();
		Phone.freeze();
		Phone.quiet();
		// Raised weapons and a spent bomb, so that the resets after the hit can be seen.
		ints("powerLevels")[0] = 2;
		ints("weaponState")[0] = 1;
		Phone.set("bombs", 1);
		Phone.spawn(1, Phone.get("playerX"), Phone.get("playerY"));
		Phone.resume();
		Phone.waitFor(() -> Phone.get("lives") == 2, 2000);
		// A hit costs one life, restarts the fly-in, drops the weapon to level 0 and red, and
		// refills the bombs to 3.
		assertTrue(Phone.get("flyIn") > 0);
		assertEquals(0, ints("powerLevels")[0]);
		assertEquals(0, ints("weaponState")[0]);
		assertEquals(3, Phone.get("bombs"));
		Phone.waitFor(() -> Phone.get("flyIn") == 0, 3000);
		// the last life
		Phone.freeze();
		Phone.quiet();
		Phone.set("lives", 1);
		Phone.set("score", 4321);
		Phone.spawn(1, Phone.get("playerX"), Phone.get("playerY"));
		Phone.resume();
		Phone.waitFor(() -> Phone.get("lives") == 0, 2000);
		// The game over message is set as the last life goes, before the return to the title.
		assertEquals("\u7ed3    \u675f", Phone.value("message"));
		Phone.waitFor(() -> Phone.state() == Phone.INTRO, 5000);
		// with the 100 points of the enemy that rammed the ship
		assertEquals(4421, Phone.canvas.highScores[0]);
	}

	@Test
	public void inGameMenuAndPauseFreezePlay()
	{
		Phone.newGame();
		Phone.freeze();
		// Freezing opens the in-game menu with menuState -1 at item 2. Its items run 2..6 and
		// wrap, and the map row stands still while it is open.
		assertEquals(-1, Phone.get("menuState"));
		assertEquals(2, Phone.canvas.menuIndexInGame);
		int row = Phone.get("mapRow");
		Phone.sleep(1000);
		assertEquals(row, Phone.get("mapRow"));
		Phone.pressAction(Canvas.UP);
		assertEquals(6, Phone.canvas.menuIndexInGame);
		Phone.pressAction(Canvas.DOWN);
		assertEquals(2, Phone.canvas.menuIndexInGame);
		Phone.resume();
		Phone.waitFor(() -> Phone.get("mapRow") > row, 2000);
		// the phone pauses and resumes the MIDlet
		Phone.midlet.pauseApp();
		// pauseApp switches the canvas into the in-game menu, so resume is needed after startApp.
		assertEquals(Phone.LEVEL_MENU, Phone.state());
		Phone.midlet.startApp();
		Phone.resume();
		int row2 = Phone.get("mapRow");
		Phone.waitFor(() -> Phone.get("mapRow") > row2, 2000);
		// 结束 ends the run and keeps its score
		Phone.freeze();
		// Up from item 2 wraps to item 6, the entry that ends the run.
		Phone.pressAction(Canvas.UP);
		Phone.set("score", 777);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor(() -> Phone.state() == Phone.INTRO, 2000);
		assertEquals(777, Phone.canvas.highScores[0]);
		// a pause during a level load waits for 继续
		Phone.set("savedLevel", 2);
		Phone.menuItem(0);
		Phone.pressAction(Canvas.FIRE);
		// frame counts the loading steps, so past 10 the pause lands in the middle of the load.
		Phone.waitFor(() -> Phone.state() == Phone.LOAD && Phone.get("frame") > 10, 3000);
		Phone.midlet.pauseApp();
		// Right soft label 6 is the prompt shown while the held load waits.
		assertEquals(6, Phone.canvas.rightSoftLabel);
		// the loop may still finish the image it was loading
		Phone.sleep(100);
		int frame = Phone.get("frame");
		Phone.midlet.startApp();
		Phone.sleep(500);
		// The frame count does not move after startApp, so the load stays held until the right
		// soft key.
		assertEquals(frame, Phone.get("frame"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.state() == Phone.PLAYING, 5000);
		assertEquals(2, Phone.get("level"));
	}

	@Test
	public void levelTuneRestartsWhenItStops()
	{
		Phone.newGame();
		// The stop stands in for the tune ending. The loop sees state 1 and plays soundIndex 0
		// again, which brings the state back to 0.
		Phone.canvas.soundClips[0].stop();
		Phone.waitFor(() -> Phone.canvas.soundClips[0].getState() == 0, 1000);
		assertEquals(0, Phone.get("soundIndex"));
	}

	@Test
	public void scriptByteCodes()
	{
		Phone.newGame();
		Phone.freeze();
		Phone.quiet();
		byte[] data = Phone.canvas.dataBuffer;
		// The script goes into the free bytes three past the last list's 0xff, beyond its 0xff,
		// 0x00, 0xfe marker.
		int script = Phone.get("spawnTableAdr") + Phone.lastListEnd() + 3;
		int offset = script - Phone.get("scriptAdr");
		// Entry 63 of the script index gets the script's offset from scriptAdr as a big-endian
		// short.
		int index = Phone.get("scriptIndexAdr") + 63 * 2;
		data[index] = (byte) (offset >> 8);
		data[index + 1] = (byte) offset;
		// record 63: frame 10, script 63, 20 hits, threshold 8, nibble 1, 16x16
		System.arraycopy(new byte[] {10, 63, 20, 8, 1, 8, 8}, 0, data, Phone.get("sectionAdr") + 63 * 7, 7);
		// 4 px right; frame 11; child 6; a shot straight down; hitCount + 1 (also 1 px down);
		// switch to record 63 once its hits are at most 16; stand for 4 frames; back to the switch
		byte[] code = {0x34, (byte) 0xd0, 11, (byte) 0x90, 6, 16, 0, (byte) 0x80, 16, 4, 4, (byte) 0xfe, 1,
				(byte) 0xc0, 63, (byte) 0xb1, 0, (byte) 0xa0, 13};
		System.arraycopy(code, 0, data, script, code.length);
		int slot = Phone.spawn(63, 40, 40);
		// x is the low 10 bits of the second int, in units of a quarter pixel. That is why the 4
		// px move shows as x + 16, and a second pass as x + 32.
		int x = Phone.enemies()[slot + 1] & 0x3ff;
		Phone.resume();
		Phone.waitFor(() -> Phone.get("hitCount") == 1, 2000);
		Phone.sleep(200);
		int[] enemies = Phone.enemies();
		assertEquals(x + 16, enemies[slot + 1] & 0x3ff);
		assertEquals(11, enemies[slot] >> 12 & 0x7f);
		assertEquals(1, Phone.countType(enemies, 6));
		assertEquals(1, Phone.countType(enemies, 33));
		// the switch restarts the script with the record's hits
		enemies[slot + 2] = enemies[slot + 2] & ~(0x7f << 17) | 16 << 17;
		Phone.waitFor(() -> Phone.get("hitCount") == 2, 2000);
		assertEquals(20, Phone.enemies()[slot + 2] >> 17 & 0x7f);
		assertEquals(x + 32, Phone.enemies()[slot + 1] & 0x3ff);
		// a child 0x2c with all of slots 69..0 taken is not placed, and play goes on
		Phone.freeze();
		Phone.quiet();
		System.arraycopy(new byte[] {(byte) 0x90, 0x2c, 0, 0, (byte) 0xb7, 0, (byte) 0xa0, 4}, 0, data, script, 8);
		// Twenty-four enemies on an 8 by 3 grid, 14 px apart, fill exactly the slots 69, 66, ...,
		// 0, so the child finds no free slot.
		for (int i = 0; i < 24; i++)
			Phone.spawn(63, i % 8 * 14, i / 8 * 14);
		Phone.resume();
		int row = Phone.get("mapRow");
		Phone.waitFor(() -> Phone.get("mapRow") > row, 2000);
		assertEquals(24, Phone.countType(Phone.enemies(), 63));
		assertEquals(0, Phone.countType(Phone.enemies(), 0x2c));
	}
}
