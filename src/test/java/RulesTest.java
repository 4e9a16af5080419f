/*
 * Calls the canvas's own helpers by reflection on a game held still at the title. The helpers are
 * the hit query, scoring, slot choice, the angle sector, the high score table, the int records,
 * the CRC and the grey copies of boss images. holdStill sets paused and has initLevel read level 1
 * once for all the tests, so each test only rebuilds the enemies it needs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on the running game held still at the title with level 1 read in. */
public class RulesTest
{
	/**
	 * Masks passed to findSpriteHit, named after the query each stands for in the tests below.
	 */
	static final int SHOT = 0x01000000, SHIP = 0x07000000, BLAST = 0x0B000000;

	@BeforeClass
	public static void holdStill()
	{
		Phone.title();
		// The sleep gives the loop time to see paused before initLevel reads level 1.
		Phone.set("paused", true);
		Phone.sleep(200);
		Phone.call("initLevel");
	}

	/**
	 * Returns the slot that is hit, or -1 for no hit, and adds one to that slot's hits; a force of
	 * 0 is a normal hit.
	 */
	static int hit(int x, int y, int mask, int width, int height, int force)
	{
		return (Integer) Phone.call("findSpriteHit", x, y, mask, width, height, force);
	}

	static int hits(int slot)
	{
		// Hits are bits 17..23 of the third int. The boss here holds 60 before the blast and 59
		// after it.
		return Phone.enemies()[slot + 2] >> 17 & 0x7f;
	}

	@Test
	public void hitsFollowTheCollisionNibbles()
	{
		int[] enemies = Phone.enemies();
		Arrays.fill(enemies, 0);
		int enemy = Phone.spawn(3, 50, 50);
		int shot = Phone.spawn(33, 80, 50);
		// a player shot hits the enemy, not the enemy's shot
		assertEquals(enemy, hit(52, 52, SHOT, 4, 8, 0));
		assertEquals(1, hits(enemy));
		assertEquals(-1, hit(81, 51, SHOT, 4, 8, 0));
		// the ship's mask reaches enemy shots too
		assertEquals(shot, hit(81, 51, SHIP, 7, 7, 0));
		assertEquals(31, Phone.type(shot));
		// off the screen a query reports 256, except with the ship's mask
		assertEquals(256, hit(-30, 40, SHOT, 4, 8, 0));
		assertEquals(-1, hit(-30, 40, SHIP, 7, 7, 0));
		// the level-end blast destroys all it covers but boss parts, which lose one hit
		int boss = Phone.spawn(13, 10, 10);
		int other = Phone.spawn(1, 100, 100);
		// Force 1 with the blast mask, over the whole 128 by 128 area.
		hit(0, 0, BLAST, 128, 128, 1);
		assertEquals(59, hits(boss));
		assertEquals(13, Phone.type(boss));
		assertEquals(31, Phone.type(enemy));
		assertEquals(31, Phone.type(other));
	}

	@Test
	public void destroyedEnemiesScoreByTheirRecord()
	{
		int[] enemies = Phone.enemies();
		// Each type scores from its record: 1 gives 100, 3 gives 300, 2 gives 500 and 44 gives
		// 1000.
		int[] points = {100, 300, 500, 1000};
		int[] types = {1, 3, 2, 44};
		for (int i = 0; i < 4; i++)
		{
			Arrays.fill(enemies, 0);
			int slot = Phone.spawn(types[i], 50, 50);
			Phone.set("score", 0);
			Phone.call("grantPoints", slot);
			assertEquals(points[i], Phone.get("score"));
		}
	}

	@Test
	public void spawnSlotRanges()
	{
		int[] enemies = Phone.enemies();
		Arrays.fill(enemies, 0);
		// big ones (flag bit 3) from 105 down to 72, the others from 69 down to 0
		assertEquals(105, Phone.spawn(13, 0, 0));
		assertEquals(102, Phone.spawn(22, 0, 0));
		assertEquals(69, Phone.spawn(1, 0, 0));
		assertEquals(66, Phone.spawn(1, 0, 0));
		// shots and drops take the first free slot from 3 up
		assertEquals(3, Phone.call("spawn", 0, 0, 33, 0, enemies));
		// With 105 and 102 already taken, filling 99..72 leaves no big slot. A further big enemy
		// gets -1 and overwrites nothing, so slot 72 still holds 1.
		for (int i = 99; i >= 72; i -= 3)
			enemies[i] = 1;
		assertEquals(-1, Phone.spawn(13, 0, 0));
		assertEquals(1, enemies[72]);
	}

	@Test
	public void angleSectorsPointFromTheEnemyToThePlayer()
	{
		// The player is at (50, 50). An enemy above gives 16, below 0, left 8, right 24, above and
		// to the left 12, and below and to the right 28.
		int[] expected = {16, 0, 8, 24, 12, 28};
		int[][] enemies = {{66, 10}, {66, 90}, {10, 50}, {120, 50}, {26, 10}, {106, 90}};
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], Phone.call("getAngleSector", enemies[i][0], enemies[i][1], 50, 50));
	}

	@Test
	public void highScoresInsertBelowEqualScores()
	{
		int[] scores = Phone.canvas.highScores;
		// 250 goes in below 300 and pushes 50 out, and a score that enters resets score to 0. An
		// equal 300 goes below the old 300. 10 is too small, so it changes nothing and score stays
		// 10.
		System.arraycopy(new int[] {500, 300, 200, 100, 50}, 0, scores, 0, 5);
		Phone.set("score", 250);
		Phone.canvas.updateHighScores();
		assertArrayEquals(new int[] {500, 300, 250, 200, 100}, scores);
		assertEquals(0, Phone.get("score"));
		Phone.set("score", 300);
		Phone.canvas.updateHighScores();
		assertArrayEquals(new int[] {500, 300, 300, 250, 200}, scores);
		Phone.set("score", 10);
		Phone.canvas.updateHighScores();
		assertArrayEquals(new int[] {500, 300, 300, 250, 200}, scores);
		assertEquals(10, Phone.get("score"));
	}

	@Test
	public void intsAreStoredBigEndian()
	{
		byte[] record = new byte[8];
		Phone.canvas.writeInt(record, 300, 1);
		// 300 is 0x12C, so offset 1 gets the bytes 0, 0, 1, 44 and byte 0 keeps its 0.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 44}, record);
		Phone.canvas.writeInt(record, -5, 0);
		assertEquals(-5, Phone.canvas.readInt(record, 0));
		assertEquals(300, Phone.canvas.readInt(record, 1));
	}

	@Test
	public void crcIsThePngChecksum()
	{
		// crc32 returns the running value unfinished. Starting from all ones and inverting at the
		// end gives the standard CRC-32, here that of PNG's IEND chunk type.
		long crc = Phone.canvas.crc32(0xffffffffL, "IEND".getBytes(), 4) ^ 0xffffffffL;
		assertEquals(0xae426082L, crc);
	}

	@Test
	public void bossPartsGetAGreyCopy() throws Exception
	{
		// image 118, the hull, is the first boss image after parts 114..117
		int sizes = Phone.get("imageSizeAdr");
		int offset = 0;
		// Adds the sizes of images 114..117 to find where 118 starts in p12. Sizes 1 and 35 add
		// nothing to the offset.
		for (int id = 114; id < 118; id++)
		{
			int size = (Integer) Phone.call("readShort", sizes + id * 2);
			if (size != 1 && size != 35)
				offset += size;
		}
		int size = (Integer) Phone.call("readShort", sizes + 118 * 2);
		byte[] p12 = new byte[4700];
		InputStream in = RulesTest.class.getResourceAsStream("p12");
		in.read(p12);
		in.close();
		Image[] images = (Image[]) Phone.value("images");
		// Clearing slot 138 makes recolorImage build it anew. Pixel (5, 5) is then white in the
		// grey copy against 0x96503c in image 118.
		images[138] = null;
		Phone.canvas.recolorImage(p12, offset, size, 138);
		int[] rgb = new int[1];
		images[138].getRGB(rgb, 0, 1, 5, 5, 1, 1);
		assertEquals(0xffffff, rgb[0] & 0xffffff);
		images[118].getRGB(rgb, 0, 1, 5, 5, 1, 1);
		assertEquals(0x96503c, rgb[0] & 0xffffff);
		// blue, and yellow whose two highest channels are equal, each turn grey by their own highest
		byte[] red = {0, 0, 100}, green = {0, 0, 100}, blue = {0, (byte) 200, 0};
		// A 2-bit palette: index 1 is pure blue 200 and index 2 is yellow with red and green both
		// 100. They come out as 0xfa (250) and 0x96 (150) grey.
		BufferedImage palette = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(2, 3, red, green, blue));
		palette.getRaster().setSample(0, 0, 0, 1);
		palette.getRaster().setSample(1, 0, 0, 2);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(palette, "png", png);
		// The whole encoded PNG is passed, from offset 0 and of its own length.
		Phone.canvas.recolorImage(png.toByteArray(), 0, png.size(), 138);
		int[] greys = new int[2];
		images[138].getRGB(greys, 0, 2, 0, 0, 2, 1);
		assertArrayEquals(new int[] {0xfafafa, 0x969696}, new int[] {greys[0] & 0xffffff, greys[1] & 0xffffff});
	}
}
