/*
 * Runs a vertically scrolling shooter on a 128 by 128 full-screen canvas. startThread launches one
 * thread. Its run loop calls init and then, on each unpaused pass, advances a state machine
 * (splash, data reload, loading one image per pass, sound load, play, level end), repaints and
 * fires. Play objects are packed into int triples in enemies and playerShots; each pass decodes a
 * triple into shared work registers, moves it, writes it back and lists it for paint. Map, spawn
 * table, sprite records and movement scripts all come from one level resource held in dataBuffer.
 * Key handlers only set flags that the loop consumes.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class RaidenCanvas extends FullCanvas implements Runnable 
{
	protected final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * State codes. Their numeric order matters: paint draws soft keys only for states above
	 * PLAYING or for LOAD, so renumbering changes which screens show labels.
	 */
	protected final int INTRO = 8;
	protected final int HELP = 12;
	protected final int LOAD = 3;
	protected final int SPLASH = 1;
	protected final int PLAYING = 7;
	protected final int SHOW_HISCORE = 10;
	protected final int LEVEL_MENU = 15;
	protected final int ABOUT = 13;
	protected final int SOUND = 11;
	protected final int RELOAD_DATA = 2;
	protected final int GAME_OVER = 17;
	protected final int LEVEL_END = 4;
	protected final int LOAD_SOUND = 5;
	protected final int REBEGIN = 6;
	
	Midlet midlet;
	/**
	 * Sprite and tile images, 158 slots created by init. Map bytes address slots 0..63 through
	 * their low six bits, and objects are drawn from slot 60 + frame. LOAD fills the slots one id
	 * per pass.
	 */
	Image[] images;	
	Font font;
	private Thread thread;
	private int hitFlag = 0;

	/**
	 * Per-pass draw lists filled by run and read by paint. Slot k holds the object at enemies
	 * index 105 - 3k, or playerShots index 96 - 3k. Run clears every flag at the start of each
	 * pass, so an object that is freed or skipped is simply not drawn.
	 */
	private byte spriteActive[] = new byte[37];
	private byte shotActive[] = new byte[37];
	private int spritePositions[][] = new int[37][3];	// image, x, y
	private int shotPositions[][] = new int[37][3];	// image, x, y

	/**
	 * Indices into softKeyText chosen by updateSoftKeys. 0 leaves the key blank, and handleSoftKey
	 * receives the same index when the key is pressed.
	 */
	protected int leftSoftLabel = 0;
	protected int rightSoftLabel = 0;
	
	// bit 1 = left, 2 = right, 4 = up, 8 = down
	private int keyMask = 0;
	/**
	 * Shared cursor. The LOAD state uses tileIndex as the next image id and tileCount as a byte
	 * size, while run, initLevel and drawMap reuse both as loop counters.
	 */
	private int tileIndex;
	private int tileCount;
	/**
	 * Number of images handled in the current load, used by paint for the progress bar.
	 */
	private int frame;
	private String message;
	private String[] resultMessage = new String[3];
	/**
	 * 0 in the main menu and during play. -1 while the menu was opened from play; this hides
	 * entries 0 and 1 and makes the back soft key resume the game.
	 */
	private int menuState = 0;
	/**
	 * Sum of the operands of script command 254. Reaching 4 ends the level with the bonus and
	 * stops further map spawns. initLevel treats a nonzero value as a level continued from the
	 * previous one.
	 */
	private int hitCount;
	
	/**
	 * nextGameState is entered when timeout counts down to 0 in play. At the end of a load, a
	 * value of 0 sends the game to the title instead of starting a level.
	 */
	private int gameState, nextGameState;
	
	/**
	 * Player position is in pixels: playerX 0..114, and playerY 0..110 once the ship has flown in.
	 * flyIn counts from 28 down to 0 as the ship enters. The *Adr fields are offsets into
	 * dataBuffer, read from header shorts by RELOAD_DATA and initLevel.
	 */
	private int firstLoad,
		playerX, playerY, bankFrame, alertCounter, savedLevel, savedStage, level, stage,
		score, lives, bombs, bombState, deathFrame, timeout,
		reload, missileReload, flyIn,
		spawnTableAdr, imageSizeAdr, sectionAdr, scriptIndexAdr, scriptAdr;
	
	private int soundIndex = 0;
	/**
	 * Set by the start command so that selectLevel restarts at level 1, stage 0.
	 */
	private boolean newGameChosen = false;
	private volatile boolean firePressed = false;	// key 0 was pressed; the game loop fires
	/**
	 * Toggled by key 5. While it is nonzero, run calls fire on every pass, and fire's own reload
	 * counters limit the rate.
	 */
	private int autoFire;

	/**
	 * Both entries are clamped at 3 by the pickups handled in findSpriteHit.
	 */
	private int powerLevels[] = {0, 0};     // power level of main weapon and missiles
	/**
	 * weaponState[0] is 0 for spread shots and 1 for lasers. weaponState[1] is 0 for no missiles,
	 * 1 for type 41 and 2 for the turning type 42.
	 */
	private int weaponState[] = {0, 0};     // main weapon type and missile type

	private int playerShots[] = new int[99];	// slot 0 is the player ship
	/**
	 * 36 triples at indices 0..105, in the same packed layout as playerShots. spawn mode 1 puts
	 * types whose record flags have bit 8 into 72..105 and all other types into 0..69. Mode 0,
	 * used for enemy shots, scans upward from index 3.
	 */
	private int enemies[] = new int[108];
	
	/**
	 * Map scroll state. mapRow is the map row drawn at the top. verticalOffset counts pixels
	 * within a 16-pixel row, drawOffset is the offset actually drawn (it freezes once mapEnd is
	 * set), and scrollX is the horizontal view offset in pixels.
	 */
	private int mapRow, spawnPos, drawOffset, scrollX, verticalOffset, mapEnd;
	/**
	 * The whole level resource: a header whose shorts at offsets 18..27 give table offsets,
	 * followed by 10-byte map rows starting at offset 32.
	 */
	byte[] dataBuffer = new byte[3360];
	private boolean bossDefeated = false;
	
	// sin table
	private short sin[] = {0, 4, 8, 11, 15, 17, 19, 20, 21, 20, 19, 17, 15, 11, 8, 4, 0, -4, -8, -11, -15, -17, -19, -20, -21, -20, -19, -17, -15, -11, -8, -4};
	/**
	 * Score per destroyed object, indexed by the 2-bit bonus field in bits 28..29 of word 2.
	 */
	private short pointValues[] = {100, 300, 500, 1000};
	
	/**
	 * Labels indexed by leftSoftLabel and rightSoftLabel; handleSoftKey switches on the same
	 * index.
	 */
	protected String[] softKeyText =
	{" ", "菜单", "开始", "选择", "变更", "返回", "继续"};
	
	// the MIDlet's display
    protected Display display;
    /**
     * Set by hideNotify and cleared by showNotify or by soft key 6. While it is set, run spins
     * without updating anything.
     */
    private volatile boolean paused = false;
    /**
     * Counts splash frames. paint wipes the logo line in over 12 frames, and run leaves the splash
     * after frame 20. Any key jumps the count to 19.
     */
    private int splashFrame;

	// work registers shared by the game loop and the painting code
	int posX, posY, step, spriteType, timer, temp, deltaX, deltaY, hitHeight, command,
		speedX, speedY, dx, dy, spriteFrame, scriptId, scriptOffset, frameAdd, screenX, screenY, slot;
	DirectGraphics directGraphics;
	/**
	 * Selected main menu entry, 0..6. The in-game menu keeps its own index, starting at entry 2.
	 */
	protected int menuIndexMain = 1;
	protected int menuIndexInGame = 2;
	/**
	 * Menu entries, in the order handled by handleMenuAction cases 0..6.
	 */
	protected String[] mainMenuText = {"\u8bfb    \u53d6", "\u5f00    \u59cb", "\u8bf4    \u660e", "\u9ad8\u5206\u699c",
			"\u9009    \u9879", "\u5173    \u4e8e", "\u7ed3    \u675f"};
	protected String[] helpText = {"             [\u63a7\u5236\u952e]",
			"1.\u79fb\u52a8:\u65b9\u5411\u952e\u6216\u6570\u5b57", "  \u952e[2,4,6,8]", "2.\u5c04\u51fb:[0]",
			"3.\u81ea\u52a8\u53d1\u5c04:[5](\u5f00/\u5173)", "4.\u6254\u70b8\u5f39: [*] ",
			"5.\u83dc\u5355: \u5de6\u8f6f\u952e", "              [\u6b66\u5668]",
			"\u6269\u6563\u578b\u6b66\u5668: \u641c\u96c6\u7ea2\u8272", "\u6b66\u5668\u3002",
			"\u6fc0\u5149\u675f\u6b66\u5668: \u641c\u96c6\u84dd\u8272", "\u6b66\u5668\u3002",
			"\u5bfc\u5f39: \u5f97\u5230[M]\u6216[N]\u5c06", "\u81ea\u52a8\u53d1\u5c04\u5bfc\u5f39\u3002",
			"\u76f4\u5c04\u5bfc\u5f39: [M]", "\u8ddf\u8e2a\u5bfc\u5f39: [N]",
			"\u70b8\u5f39: \u53ef\u4ee5\u70b8\u6bc1\u5176\u653b\u51fb",
			"\u8303\u56f4\u5185\u7684\u6240\u6709\u654c\u4eba(", "\u5173\u5e95\u9664\u5916)\u3002"};
	protected String[] aboutText = {"\u5ba2\u670d\u7535\u8bdd", "010-55501234", "\u7535\u5b50\u90ae\u4ef6",
			"service@mobilegames.example", "\u516c\u53f8\u4e3b\u9875", "www.mobilegames.example", "", "\u793a\u4f8b\u516c\u53f8"};
	/**
	 * Number of help pages. run sets it to 3, and drawScrollBar sizes the bar from it.
	 */
	protected int helpPageCount;
	protected int helpPage;
	protected byte[] settings = new byte[4];	// settings[0] == 0 means sound on
	/**
	 * A single Sound object reused for every tune; loadSound replaces it.
	 */
	protected Sound[] soundClips = new Sound[1];
	/**
	 * -1 marks the tune as stopped; both stopSound and the looping check in run test for it.
	 */
	protected int currentSound = 0;
	protected int lastSound = 0;
	/**
	 * Byte length of each tune, stored one after another in the resource /ott. loadSound sums the
	 * lengths that come before an index to find that tune's offset.
	 */
	private short[] soundSizes = {135, 133, 138, 303, 82};
	/**
	 * Kept in descending order by updateHighScores.
	 */
	protected int[] highScores = new int[5];
	/**
	 * Screen art cut from the "common" resource into slots 1..5. releaseImage frees the splash and
	 * loading-screen slots once they are no longer drawn.
	 */
	public Image[] pageImages = new Image[6];
	/**
	 * Bytes of the resource named by currentPageName. Images are cut from it one after another at
	 * bufferOffset, so the pages of one resource must be loaded in ascending order.
	 */
	protected byte[] pageBuffer = null;
	protected InputStream resourceStream = null;
	protected String currentPageName = null;
	protected int bufferOffset = 0;
	/**
	 * Byte sizes of the five images in the "common" resource. They are used instead of the level
	 * size table for that resource.
	 */
	private short[] pageSizes = {880, 579, 468, 422, 953};
	public final int maxLevel = 25;
	/**
	 * CRC-32 lookup table, filled once by crc32, which then sets crcFlag.
	 */
	long[] crcTable = new long[256];
	int crcFlag = 0;
	
	/**
	 * Loads settings, scores and saved progress before taking the Display, so the first menu
	 * already knows whether the continue entry applies.
	 */
	public RaidenCanvas(Midlet midlet) 
	{
		this.midlet = midlet;
		loadRecords();
		display = Display.getDisplay(midlet);
	}
	
	/**
	 * Stops play when the canvas is hidden. An active game, or a game over, switches to the
	 * in-game menu with the tune stopped. During a level load after the first, it shows the
	 * continue soft key while the loop stays paused.
	 */
	protected void onPause()
	{
		paused = true;
		
		if ((gameState == PLAYING && menuState == 0) || gameState == GAME_OVER)
		{
			stopSound();
			menuState = -1;
			setState(LEVEL_MENU);		
		}
		if (gameState == LOAD && firstLoad != 1)
			updateSoftKeys(LOAD);
	}
	
	public void hideNotify()
	{
		onPause();
	}
	
	/**
	 * During a level load after the first, the loop stays paused until soft key 6 is pressed;
	 * otherwise play resumes at once.
	 */
	public void showNotify()
	{
		if (gameState == LOAD && firstLoad != 1)
			repaint();
		else
			paused = false;

		// Clears at most one held direction bit, checking left, right, up and down in that order.
		if ((keyMask & 1)!=0) keyMask&=~1;
		else if ((keyMask & 2)!=0) keyMask&=~2;
		else if ((keyMask & 4)!=0) keyMask&=~4;
		else if ((keyMask & 8)!=0) keyMask&=~8;
	}
	
	/**
	 * Creates the loop thread only on the first call, so later calls just show the canvas again.
	 */
	protected void startThread()
	{
		display.setCurrent(this);
		if (thread == null) {
				thread = new Thread(this);
				thread.start();
		}

	}

	/**
	 * Runs on the loop thread. It cuts the five screen images from the common resource, marks the
	 * first load and enters the splash. The images array is created after the splash starts
	 * because the SPLASH paint uses only pageImages.
	 */
	public void init()
	{
		loadPage(1, "common");
		loadPage(2, "common");
		loadPage(3, "common");
		loadPage(4, "common");
		loadPage(5, "common");
		sleep(10);
		firstLoad = 1;
		gameState = SPLASH; level = 1;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		repaint();
		images = new Image[158];
	}	

	/**
	 * Interrupts are ignored, so the wait may end early.
	 */
	protected void sleep(long l)
	{
		try
		{
			Thread.sleep(l);
		}
		catch (InterruptedException e)
		{

		}
	}
	
	/**
	 * Game loop. Each unpaused pass clears the draw lists, advances the current state, repaints
	 * synchronously and then fires, so fire sees any state change made in the same pass.
	 */
	public void run() 
	{
		init();
		helpPageCount = 3;
		try
		{
			while (true)
			{
				if (!paused)
				{
					// The loading states and the splash skip the 50 ms wait so that loading runs
					// at full speed; the splash waits by itself further down.
					if ((gameState != LOAD) && (gameState != RELOAD_DATA) && (gameState != SPLASH))
						sleep(50L);
					hitFlag = 0;
					for (slot = 0; slot < 37; slot++)
					{
						spriteActive[slot] = 0;
						shotActive[slot] = 0;
					}
					if (gameState == PLAYING)
					{
						// The reload counters fall once per pass, even while the in-game menu is
						// open. fire shoots only when they have reached 0 or below.
						reload--;
						missileReload--;
						if (menuState == 0)
						{     
							// A Sound state other than 0 (SOUND_PLAYING) restarts the clip. This
							// keeps the level tune looping until currentSound is set to -1.
							if (currentSound >= 0 && soundClips[0].getState() != 0)
								playSound(0);
		
							bankFrame = 0;							
							// During the fly-in the view eases back to scrollX 16, one pixel per
							// pass. flyIn counts down only while lives remain, so after the last
							// life the ship stays at playerY 128, just off the bottom of the
							// 128-pixel screen. flyIn 0 gives playerY 100.
							if (flyIn != 0)
							{
								if (scrollX > 16)		
									scrollX--;	
								else if (scrollX < 16)
									scrollX++;
								if (lives != 0)
									flyIn--;			
								playerY = 100 + flyIn;
							} 
							else if (keyMask != 0)
							{
								// Left wins over right, and up wins over down. The view follows
								// the ship: playerX 57 gives scrollX 57 / 3 + 3 = 22, and playerX
								// 114 gives 41, which is clamped to 30.
								if ((keyMask & 1)!=0)
								{
									playerX -= 5;
									if (playerX < 0)
										playerX = 0;
									scrollX = playerX / 3 + 3;
									if (scrollX > 30)
										scrollX = 30;
									bankFrame = 1;
								}
								else if ((keyMask & 2)!=0)
								{
									playerX += 5;
									if (playerX > 114)
										playerX = 114;
									scrollX = playerX / 3 + 3;
									if (scrollX > 30)
										scrollX = 30;
									bankFrame = 2;
								}
								if ((keyMask & 4)!=0)
								{
									playerY -= 4;
									if (playerY < 0)
										playerY = 0;
								}
								else if ((keyMask & 8)!=0)
								{
									playerY += 4;
									if (playerY > 110)
										playerY = 110;
								}
							}
							// The first byte of the top map row carries row flags. 0xff marks the
							// end of the map. If either of the top two bits is set, alertCounter
							// starts; it then runs up to 128 and resets.
							step = dataBuffer[mapRow * 10 + 32] & 0xff;
							posY = step & 0xc0;
							if (alertCounter == 0)
							{
								if (posY != 0 && step != 0xff)
									alertCounter = 1;
							} 
							else
							{
								alertCounter++;
								if (alertCounter > 128)
									alertCounter = 0;
							}
							// The map scrolls one pixel per pass. At the end row, drawOffset stops
							// following verticalOffset and mapRow no longer advances, so the
							// picture holds still while spawning continues.
							verticalOffset++;
							if (step != 0xff)
								drawOffset = verticalOffset;
							else
								mapEnd = 1;
							
							// Every 16 pixels a new row enters, and the spawn table is read up to
							// its next 0xff terminator.
							if (verticalOffset > 16)
							{
								verticalOffset -= 16;
								if (mapEnd == 0)
								{
									drawOffset = verticalOffset;
									mapRow++;
								}
								
								// spawn table of the new map row
								while (true)
								{
									// Each record starts with a byte. 0xff ends this row's
									// records, 0 skips ahead, 61 loads tune 3 and 62 plays it. Any
									// other value is a sprite id, followed by a y byte and an x
									// byte; the id's top two bits give the minimum stage and its
									// low six bits the type.
									tileIndex = dataBuffer[++spawnPos + spawnTableAdr] & 0xff;
									if (tileIndex == 0xff)
										break;
									if (tileIndex == 0)
									{
										// Java evaluates the left-hand spawnPos before the
										// increment on the right. So spawnPos becomes the zero's
										// position plus the count, and with a count of 1, reading
										// resumes right after the count byte.
										spawnPos += dataBuffer[++spawnPos + spawnTableAdr];
										continue;
									}
									if (tileIndex == 61)
									{
										loadSound(3);
										continue;
									}
									if (tileIndex == 62)
									{
										playSound(3);
										lastSound = 3;
										continue;
									}
									// Both bytes are biased: a y byte of 127 or an x byte of 120
									// gives 0. The spawn point is converted to quarter pixels,
									// including scrollX. For example, x byte 130 with scrollX 16
									// gives (10 + 16) << 2 = 104.
									posY = (dataBuffer[++spawnPos + spawnTableAdr] & 0xff) - 127;
									posX = (dataBuffer[++spawnPos + spawnTableAdr] & 0xff) - 120;
									if (hitCount < 4 && (tileIndex >> 6 & 3) <= stage)
										spawn(posX + scrollX << 2, posY << 2, tileIndex & 0x3f, 1, enemies);
								}
							}

							// enemies: word 0 = step, timer, frame, script, type; word 1 = speed and position; word 2 = flags, hits, hit area
							tileIndex = 105;
							// Enemies are visited from index 105 down to 0. slot numbers the
							// draw-list entry for each triple and is counted even for empty
							// triples.
							slot = 0;
							while (tileIndex >= 0)
							{
								updateEnemy:
								{
									if (enemies[tileIndex] != 0)
									{
										// Positions are stored plus 320 in 10-bit fields and
										// speeds plus 32 in 6-bit fields. Positions therefore
										// decode to -320..703 quarter pixels and speeds to
										// -32..31.
										posX = (enemies[tileIndex + 1] & 0x3ff) - 320;
										posY = (enemies[tileIndex + 1] >> 16 & 0x3ff) - 320;
										step = enemies[tileIndex] >> 24 & 0xff;
										timer = enemies[tileIndex] >> 19 & 0x1f;
										spriteType = enemies[tileIndex] & 0x3f;
										spriteFrame = enemies[tileIndex] >> 12 & 0x7f;
										scriptId = enemies[tileIndex] >> 6 & 0x3f;
										speedX = (enemies[tileIndex + 1] >> 10 & 0x3f) - 32;
										speedY = (enemies[tileIndex + 1] >> 26 & 0x3f) - 32;
										frameAdd = 0;
										// Types 21..24 pick one of 8 frames facing the player.
										// frameAdd is not stored; it is recomputed every pass.
										if ((spriteType >= 21) && (spriteType <= 24))
											frameAdd = getAngleSector(posX >> 2, posY >> 2, playerX, playerY) >> 2;
										// Explosion; step counts its frames. Objects whose width
										// field is 12 or more (24 pixels) show frames 48, 49 and
										// 50 and are freed with points at step 3. Smaller ones
										// show frames 46 and 47 and are freed at step 2.
										if (spriteType == 31)
										{
											// explosion
											if ((enemies[tileIndex + 2] & 0x3F) >= 12)
											{
												if (step > 2)
												{
													grantPoints(tileIndex);
													enemies[tileIndex] = 0;
													break updateEnemy;
												}
												if (step == 2)
													spriteFrame = 50;
												else if (step == 1)
													spriteFrame = 49;
												else
													spriteFrame = 48;
											}
											else
											{
												if (step > 1)
												{
													grantPoints(tileIndex);
													enemies[tileIndex] = 0;
													break updateEnemy;
												}
												if (step == 1)
													spriteFrame = 47;
												else
													spriteFrame = 46;
											}
											step++;
										}
										else if (timer == 0)
										{
											// run the movement script
											scriptOffset = ((dataBuffer[(scriptId << 1) + scriptIndexAdr] & 0xff) << 8) + (dataBuffer[(scriptId << 1) + scriptIndexAdr + 1] & 0xff);
											// The script index holds a big-endian 16-bit offset
											// for each scriptId. step is the byte position within
											// that script and survives between passes in the step
											// field. Commands run until one moves the object, sets
											// a timer or ends the script.
											while (true)
											{
												// Bytes below 0x80 are moves and end this pass's run
												// of commands. 0xff ends the script, and the check
												// after the loop frees the object.
												command = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
												step++;
												if (command == 255)
													break;
												// 254 adds its operand to hitCount. Unless the level
												// then ends, the operand byte is decoded again below
												// as a command in its own right.
												if (command == 254)
												{
													command = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
													step++;
													hitCount += command;
													// Reaching 4 ends the level. Every enemy matching
													// the mask and overlapping the screen takes a forced
													// hit, the bonus is added, and after 80 passes
													// timeout moves the game to LEVEL_END.
													// setState(PLAYING) plays the newly loaded tune and
													// clears the soft keys.
													if (hitCount >= 4 && lives != 0)
													{
														bossDefeated = true;
														stopSound();
														loadSound(4);
														playSound(4);
														lastSound = 4;
														findSpriteHit(0, 0, 184549376, 128, 128, 1);
														score += 10000;
														timeout = 80;
														nextGameState = LEVEL_END;
														setState(PLAYING);
														break;
													}
												}
												if ((command & 0x80) == 0)
													break;
												temp = command & 0xf;
												// 0xBn waits n * 4 passes while moving at a constant
												// speed. The operand's low bits pick down, up, right
												// and left, and bits 4..6 hold the speed minus one,
												// in pixels per pass. For example, operand 0x14
												// gives speedX = 2 << 2 = 8 quarter pixels, which is
												// 2 pixels right.
												if ((command & 0xf0) == 0xb0)
												{
													timer = temp << 2;
													command = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
													step++;
													temp = (command >> 4 & 7) + 1;
													speedY = 0;
													speedX = 0;
													if ((command & 1)!=0) speedY += temp << 2;
													if ((command & 2)!=0) speedY -= temp << 2;
													if ((command & 4)!=0) speedX += temp << 2;
													if ((command & 8)!=0) speedX -= temp << 2;
													break;
												}
												// 0xAn jumps: its operand becomes the new step.
												if ((command & 0xf0) == 0xa0)
												{
													step = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
													continue;
												}
												// 0x9n spawns a child. The operands are a type (low
												// six bits), then signed y and x pixel offsets from
												// this object, with x shifted by scrollX. A child of
												// type 0x2c gets its flag nibble set to 1. spawn may
												// return -1 when the child's slot range is full.
												if ((command & 0xf0) == 0x90)
												{
													command = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
													step++;
													screenX = command;
													screenX &= 0x3f;
													deltaY = dataBuffer[step + scriptAdr + scriptOffset];
													step++;
													deltaX = dataBuffer[step + scriptAdr + scriptOffset] + scrollX;
													step++;
													screenY = spawn(posX + (deltaX << 2), posY + (deltaY << 2), screenX, 1, enemies);
													if (screenX == 0x2c && screenY != -1)
													{
														enemies[screenY + 2] &= 0xf0ffffff;
														enemies[screenY + 2] += 0x01000000;
													}
													continue;
												}
												// 0xCn compares the hits left with twice the
												// threshold field. While the hits are fewer, the
												// operand is skipped. Otherwise the object switches
												// to the script and record given by the operand,
												// reloading hit points, threshold and flag nibble
												// from that record while keeping its hit box and
												// bonus bits. The new script starts from step 0 on
												// the next pass.
												if ((command & 0xf0) == 0xc0)
												{
													screenX = enemies[tileIndex + 2] >> 17 & 0x7f;
													screenY = enemies[tileIndex + 2] >> 11 & 0x3e;
													if (screenY < screenX)
													{
														step++;
														continue;
													}
													scriptId = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
													step = 0;
													timer = 0;
													temp = sectionAdr + scriptId * 7;
													screenX = dataBuffer[temp + 2] & 0x7f;
													screenY = dataBuffer[temp + 3] & 0xf;
													temp = dataBuffer[temp + 4] & 0xf;
													enemies[tileIndex + 2] &= 0xf0000fff;
													enemies[tileIndex + 2] += (temp << 24) + (screenX << 17) + (screenY << 12);
												}
												else
												{
													// 0xDn sets the sprite frame from its operand.
													if ((command & 0xf0) == 0xd0)
													{
														spriteFrame = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
														step++;
														continue;
													}
													// Any remaining command from 0x80 up, other than
													// 0xEn, fires an enemy shot. Its operands are a
													// direction, then unsigned x and y pixel offsets.
													// Direction operands from 0x80 up aim the shot:
													// rotating types use their facing, and others use
													// the direction to the player turned by operand -
													// 144 sectors, so 0x90 aims straight at the player.
													// Lower operands give a constant direction.
													if ((command & 0xf0) != 0xe0)
													{
														// enemy shot
														temp = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
														step++;
														if ((temp & 0x80) != 0)
														{
															if ((spriteType >= 21) && (spriteType <= 24))
															{
																dx = sin[frameAdd << 2];
																dy = sin[(frameAdd << 2) + 24 & 0x1f];
															} 
															else
															{
																temp = temp - 144 + getAngleSector(posX >> 2, posY >> 2, playerX, playerY) & 0x1f;
																dx = sin[temp];
																dy = sin[temp + 24 & 0x1f];
															}
														} 
														else
														{
															dx = sin[temp];
															dy = sin[temp + 24 & 0x1f];
														}
														// Shot speed is stored plus 32. Enemy shots use
														// spawn mode 0 and are created only after the
														// fly-in. Mode 0 returns enemies.length - 3 when no
														// slot is free, which is the case skipped below.
														dx += 32;
														dy += 32;
														deltaX = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
														step++;
														deltaY = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
														step++;
														if (flyIn == 0)
														{
															temp = spawn(posX + (deltaX << 2), posY + (deltaY << 2), 33, 0, enemies);
															if (temp != enemies.length - 3)
															{
																// 16252928 is 31 << 19, so the shot starts with
																// timer 31 and flies straight for 31 passes before
																// its own script runs.
																enemies[temp] += 16252928;
																enemies[temp + 1] = (dy << 26) + (dx << 10) + enemies[temp + 1];
															}
														}
														continue;
													}
													// 0xEn waits operand * 4 passes while heading for
													// the player at the table speed: 21 quarter pixels,
													// about 5 pixels, per pass.
													temp = dataBuffer[step + scriptAdr + scriptOffset] & 0xff;
													step++;
													timer = temp << 2;	
													temp = getAngleSector(posX >> 2, posY >> 2, playerX, playerY);
													speedX = sin[temp];
													speedY = sin[temp + 24 & 0x1f];
												}
												break;
											}
											// A command of 0xfe or 0xff left here frees the
											// object. Otherwise the low nibble of command moves it
											// down, up, right or left by bits 4..6 plus one, in
											// pixels. For example, 0x31 moves it 4 pixels (16
											// quarter pixels) down.
											if ((command & 0xfe) == 0xfe)
											{
												enemies[tileIndex] = 0;
												break updateEnemy;
											}
											deltaY = (command >> 4 & 7) + 1;
											if ((command & 1)!=0)
												posY += deltaY << 2;
											if ((command & 2)!=0)
												posY -= deltaY << 2;
											if ((command & 4)!=0)
												posX += deltaY << 2;
											if ((command & 8)!=0)
												posX -= deltaY << 2;
										} 
										else
										{
											// Between script runs the object drifts by its speed.
											// A type 33 shot shows the next frame only on the pass
											// where its timer is 31, which is its first pass after
											// spawning.
											if (spriteType == 33 && timer == 31)
												frameAdd = 1;
											posX += speedX;
											posY += speedY;
											timer--;
										}
										screenX = posX >> 2;
										screenY = posY >> 2;
										screenX -= scrollX;
										// Objects above the screen by more than twice their height
										// plus 8, or below y 128, are freed. Horizontally, objects
										// with flag nibble 8 may go 64 pixels beyond either edge;
										// all others are freed once they are fully off either
										// side.
										if (screenY >= -((enemies[tileIndex + 2] >> 5 & 0x7e) + 8) && screenY <= 128)
										{
											if ((enemies[tileIndex + 2] & 0xf000000) == 134217728)
											{
												if (screenX < -((enemies[tileIndex + 2] << 1 & 0x7f) + 64) || screenX > 192)
												{
													enemies[tileIndex] = 0;
													break updateEnemy;
												}
											}
											else if (screenX < -(enemies[tileIndex + 2] << 1 & 0x7f) || screenX > 128)
											{
												enemies[tileIndex] = 0;
												break updateEnemy;
											}
											// A hit that leaves the object alive sets this flash
											// bit. It lasts one drawn frame, and frames 58 and
											// above switch to the recoloured images 20 slots
											// further on.
											if ((enemies[tileIndex + 2] & 0x40000000) != 0)
											{	
												// flash once after a hit
												enemies[tileIndex + 2] &= 0xbfffffff;
												if (spriteFrame >= 58)
													frameAdd += 20;
											}
											spriteActive[slot] = 1;
											spritePositions[slot][0] = 60 + spriteFrame + frameAdd;
											spritePositions[slot][1] = screenX;
											spritePositions[slot][2] = screenY;
											// Re-bias and repack. frameAdd is not stored, and the
											// speed fields are overwritten with the possibly
											// changed speeds.
											posX += 320;
											posY += 320;
											speedX += 32;
											speedY += 32;
											enemies[tileIndex] = (step << 24) + (timer << 19) + (spriteFrame << 12) + (scriptId << 6) + spriteType;
											enemies[tileIndex + 1] = (speedY << 26) + (posY << 16) + (speedX << 10) + posX;
										}
										else
											enemies[tileIndex] = 0;
									}
								}
								tileIndex -= 3;
								slot++;
							}

							// player ship and player shots
							tileIndex = 96;
							// Player objects are visited from index 96 down; index 0 is the ship
							// (type 30). Their speedY field is not biased and is subtracted from
							// y, so shots move up.
							slot = 0;
							while (tileIndex >= 0)
							{
								updateShot:
								{
									if (playerShots[tileIndex] != 0)
									{
										posX = (playerShots[tileIndex + 1] & 0x3ff) - 320;
										posY = (playerShots[tileIndex + 1] >> 16 & 0x3ff) - 320;
										spriteType = playerShots[tileIndex] & 0x3f;
										step = playerShots[tileIndex] >> 24 & 0xff;
										timer = playerShots[tileIndex] >> 19 & 0x1f;
										speedX = (playerShots[tileIndex + 1] >> 10 & 0x3f) - 32;
										speedY = playerShots[tileIndex + 1] >> 26 & 0x3f;
										spriteFrame = playerShots[tileIndex] >> 12 & 0x7f;
										screenX = posX;
										screenY = posY;
										deltaY = (playerShots[tileIndex + 2] & 0x3f) << 1;
										hitHeight = (playerShots[tileIndex + 2] & 0xfc0) >> 5;
										deltaX = 0;
										temp = 0;
										// The ship follows playerX and playerY. Its hit box is 7
										// by 7 pixels, starting 3 pixels right of and 3 pixels
										// below its position.
										if (spriteType == 30)
										{
											posX = playerX << 2;
											posY = playerY << 2;
											// Only step, timer and position are written back
											// below, so frame changes made here affect this pass's
											// drawing only.
											spriteFrame += bankFrame;
											// The ship is hidden on odd frames of the fly-in. It
											// also cannot collide until flyIn reaches 0.
											if ((flyIn & 1) != 0)
												break updateShot;
											deltaX = 3;
											temp = 3;
											hitHeight = 7;
											deltaY = 7;
										}
										else if (spriteType == 32)
										{
											posX += speedX;
											posY -= speedY;
											screenX -= scrollX << 2;
										}
										else if (spriteType != 34 && spriteType != 35)
										{
											// Type 41 accelerates upward: timer grows by 2 per
											// pass, up to 31, and adds to the climb.
											if (spriteType == 41)
											{
												posX += speedX;
												posY = posY - speedY - timer;
												timer += 2;
												if (timer > 31)
													timer = 31;
												screenX -= scrollX << 2;
											}
											else if (spriteType == 42)
											{
												// homing missile turns towards the nearest enemy
												command = findNearestSprite(posX, posY, tileIndex);
												if (command < 0)
												{
													command = 0;
													if (timer > 16)
													{
														if (++timer > 31)
															timer = 0;
													}
													else if (--timer < 0)
														timer = 0;
												}
												else if (command > 16)
												{
													if (timer < command && timer > command - 16)
													{
														if (++timer > 31)
															timer = 0;
													}
													else if (--timer < 0)
														timer = 31;
												}
												else if (timer > command && timer < command + 16)
												{
													if (--timer < 0)
														timer = 31;
												}
												else if (++timer > 31)
													timer = 0;
												spriteFrame = ((timer + 1 & 0x1f) >> 1) + 30;
												posX += sin[timer];
												posY += sin[timer + 24 & 0x1f];
												screenX -= scrollX << 2;
											}
											else if (spriteType == 43)
											{
												// bomb
												timer++;
												// Type 43 moves for 11 passes. On pass 12 it shows
												// frame 51 and sets bombState to 2. On passes 13..16
												// it shows frame 52, drawn 40 pixels left of and 50
												// pixels above its position. On pass 17 it is freed
												// and bombState is reset.
												if (timer > 16)
												{
													bombState = 0;
													playerShots[tileIndex] = 0;
													break updateShot;
												}
												if (timer > 12)
												{
													spriteFrame = 52;
													screenX -= 160;
													screenY -= 200;
												}
												else if (timer > 11)
												{
													spriteFrame = 51;
													screenX -= 160;
													screenY -= 200;
													bombState = 2;
												}
												else
												{
													posX += speedX;
													posY -= speedY;
												}
												screenX -= scrollX << 2;
											}
										}
										else
										{
											posX += speedX;
											posY -= speedY;
											screenX -= scrollX << 2;
										}
										screenX >>= 2;
										screenY >>= 2;
										// No collisions are tested while the ship is dying, nor
										// for the ship during its fly-in.
										if (deathFrame == 0 && !(spriteType == 30 && flyIn != 0))
										{
											command = playerShots[tileIndex + 2] & 0xf000000;
											// Objects with this flag nibble do not hit on contact.
											// While bombState is 2, they test a 100 by 100 pixel
											// square starting 50 pixels left of and above them,
											// and findSpriteHit with this mask goes on through
											// every enemy instead of stopping at the first.
											if (command == 184549376)
											{
												if (bombState == 2)
													findSpriteHit((posX >> 2) - 50, (posY >> 2) - 50, command, 100, 100, 0);
											}
											else
											{
												// For most masks, findSpriteHit returns 256 for a
												// box that lies off the screen, so ordinary shots
												// are freed when they hit something or leave the
												// screen. The ship instead starts dying, unless the
												// boss is already beaten.
												command = findSpriteHit(screenX + temp, screenY + deltaX, command, deltaY, hitHeight, 0);
												if (command >= 0)
												{
													if (spriteType != 30)
													{
														playerShots[tileIndex] = 0;
														break updateShot;
													}
													if (!bossDefeated)
														deathFrame = 1;
												}
											}
										}
										// deathFrame reaches 2 in the same pass it is set to 1, so
										// a hit costs a life at once.
										if (deathFrame != 0 && spriteType == 30)
										{
											spriteFrame = 46 + deathFrame - 1;
											if (++deathFrame >= 2)
											{
												deathFrame = 0;
												lives--;
												// With no lives left, flyIn stays at 28. The
												// ship waits below the screen for 20 frames before
												// the title returns.
												if (lives <= 0)
												{
													bombs = 0;
													lives = 0;
													flyIn = 28;
													message = "\u7ed3    \u675f";
													timeout = 20;
													nextGameState = REBEGIN;
													stopSound();
													currentSound = -1;
													setState(PLAYING);
													playerShots[tileIndex] = 0;
													break updateShot;
												}
												// resetPlayer rebuilds slot 0 and starts a new
												// fly-in. With fewer than 4 boss hits it also resets
												// the bombs and weapons.
												resetPlayer();
												break updateShot;
											}
										}
										shotActive[slot] = 1;
										shotPositions[slot][0] = 60 + spriteFrame;
										shotPositions[slot][1] = screenX;
										// Frame 28 is drawn 4 pixels higher than its position.
										if (spriteFrame == 28)
											shotPositions[slot][2] = screenY - 4;
										else
											shotPositions[slot][2] = screenY;
										posX += 320;
										posY += 320;
										speedX += 32;
										// Keeps frame, script and type (bits 0..18) and the speed
										// bits, then rewrites step, timer and position. posX and
										// posY are stored plus 320.
										playerShots[tileIndex] &= 0x7ffff;
										playerShots[tileIndex] |= (step << 24) + (timer << 19);
										playerShots[tileIndex + 1] &= 0xfc00fc00;
										playerShots[tileIndex + 1] |= (posY << 16) + posX;
									}
								}
								tileIndex -= 3;
								slot++;
							}

							// timeout counts passes after a level end or a game over. When it runs
							// out, the tune stops and the score is recorded, except at an ordinary
							// level end, where the score carries on. The state then moves to
							// nextGameState.
							if (timeout != 0 && --timeout == 0)
							{
								stopSound();
								currentSound = -1;
								if (nextGameState == LEVEL_END)
								{
									// After the final level, 2-3, the score is recorded and
									// savedStage is reset, so the next run starts over.
									if ((stage + 1 == 2) && (level == 3))
									{
										updateHighScores();
										savedStage = 0;
									}
								} 
								else
									updateHighScores();
								saveRecords();
								gameState = nextGameState;
								if (gameState == REBEGIN)
									backToTitle();
							}
						}
					}
					else if (gameState == SPLASH)
					{
						// The splash paints and waits 50 ms by itself. After frame 20 it moves to
						// loading and frees splash images 0 and 1.
						repaint();
						sleep(50L);
						splashFrame++;
						if (splashFrame > 20)
						{
							gameState = RELOAD_DATA;
							releaseImage(0);
							releaseImage(1);
						}
					} 
					else if (gameState == LEVEL_END)
					{
						// Levels run 1..3 in stages 0..1. After 2-3, nextGameState 0 makes the
						// load end at the title. savedLevel and savedStage keep the next level and stage
						// for continuing.
						if (++level > 3)
						{
							level = 1;
							if (++stage >= 2)
							{
								stage = 0;
								nextGameState = 0;
							}
						}
						savedLevel = level;
						savedStage = stage;
						bossDefeated = false;
						setState(RELOAD_DATA);
					} 
					else if (gameState == RELOAD_DATA)
					{
						// Frees the level's tile images 0..59 before reading the next level's
						// data; the load then refills them one per pass.
						for (tileIndex = 0; tileIndex < 60; tileIndex++)
							images[tileIndex] = null;
					
						gameState = LOAD;
						frame = 0;
						tileIndex = 0;
						tileCount = 0;
						try
						{	
							// The level resource d1..d3 is read into dataBuffer with a single read
							// call. Failures are ignored and leave the old bytes in place. The
							// offset of the image size table comes from header short 20.
							InputStream inputstream = getClass().getResourceAsStream("d" + level);
							inputstream.read(dataBuffer);
                            inputstream.close();
                            System.gc();
                            sleep(10);                                					
						}
						catch (Exception exception)
						{

						}
						imageSizeAdr = readShort(20);
					}
					else if (gameState == LOAD)
					{
						// One image per pass, so paint can update the progress bar. Ids 0..59 come
						// from p<level>0, 60..113 from p11 and 114..157 from p<level>2. Ids
						// 60..113 are loaded only on the first load and kept after that.
						if (tileIndex >= 0 && tileIndex < 158)
						{	
							String resourceName =
								tileIndex >= 60
								? tileIndex >= 114
									? ("p" + level + "2")
									: "p11"
								: ("p" + level + "0");
							if (firstLoad != 0)
								loadPage(tileIndex, resourceName);
							else if (tileIndex < 60 || tileIndex >= 114)
								loadPage(tileIndex, resourceName);
							tileIndex++;
							frame++;
						} 
						else
						{
							// The load is done. The resource buffer is dropped, the level tune is
							// loaded and the loading-screen art is freed. Then either the level
							// starts (initLevel runs before resetPlayer, which clears hitCount)
							// or, when nextGameState is 0, the title returns.
							if (pageBuffer != null)
							{
								pageBuffer = null;
	                			System.gc();
	                			sleep(20);
							}	
							firstLoad = 0;		
							gameState = LOAD_SOUND;
							loadSound(level - 1);
							releaseImage(2);
							releaseImage(3);
							if (nextGameState != 0)
							{
								initLevel();				
								resetPlayer();		
							}
							else
								backToTitle();
						}
					}
					else if (gameState == REBEGIN)
						setState(INTRO);
					else if (gameState == LOAD_SOUND)
					{
						// Clears the text drawn over play, loads the level tune (level 1 uses tune
						// 0) and starts play, which plays the tune.
						message = "";
						loadSound(level - 1);
						setState(PLAYING);
					}
					else if (gameState == ABOUT)
						sleep(200L);
					repaint();
					serviceRepaints();
					// Firing comes after painting and is polled once per pass. firePressed is set
					// by keyPressed on the UI thread and cleared here.
					if (firePressed || autoFire != 0)
					{
						firePressed = false;
						fire();
					}
				}
			}
		}
		catch (Exception exception)
		{ 
			// Any exception ends the loop and with it the thread. startThread will not start
			// another, because thread is still set.
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * The bonus field, 0..3, picks 100, 300, 500 or 1000 points; the score stops at 99,999,999.
	 */
	private void grantPoints(int enemy)
	{
		int bonusIndex = (enemies[enemy + 2] & 0x30000000) >> 28;
		score += pointValues[bonusIndex];
		if (score > 99999999)
			score = 99999999;
	}

	// angle sector (0..31) of the nearest enemy, or -1 if there is none
	private int findNearestSprite(int x, int y, int shot)
	{
		// Skips empty triples and types 30 and above. A candidate replaces the current pick only
		// when it is strictly closer in x and no farther in y, so the pick is not always the one
		// at the smallest true distance. Coordinates are in quarter pixels.
		int nearest = 0;
		int bestY = 1024;
		int bestX = 1024;
		for (int i = 105; i >= 0; i -= 3)
		{
			if (enemies[i] == 0)			
				continue;		

			if ((enemies[i] & 0x3f) >= 30)
				continue;	

			int enemyX = (enemies[i + 1] & 0x3ff) - 320;
			int enemyY = ((enemies[i + 1] >> 16) & 0x3ff) - 320;
			int distX = x - enemyX;
			if (distX < 0)
				distX = 0 - distX;
			
			if (distX >= bestX)			
				continue;			

			int distY = y - enemyY;
			if (distY < 0) distY = 0 - distY;
			if (distY > bestY)
				continue;	

			bestX = distX;
			bestY = distY;
			nearest = i;
		}

		// bestX still being 1024 means no candidate was found.
		if (bestX != 1024)
			return getAngleSector(x, y, (enemies[nearest + 1] & 0x3ff) - 320, ((enemies[nearest + 1] >> 16) & 0x3ff) - 320);			
		
		return -1;
	}

	// hit test against enemies of the given type mask; returns the last hit slot, -1, or 256 when off screen
	private int findSpriteHit(int x, int y, int type, int width, int height, int force)
	{
		// The enemy box is the width field * 2 by the height field * 2 pixels, at its screen
		// position. Boxes that only touch at an edge do not count as overlapping.
		int hit = -1;
		for (int i = 105; i >= 0; i -= 3)
		{
			if (enemies[i] == 0)
				continue;

			// Only enemies whose flag nibble shares a bit with type are tested, and explosions
			// (type 31) are never hit.
			int nibble = enemies[i + 2] & 0xf000000;
			if ((nibble & type) == 0)
				continue;

			int enemyType = enemies[i] & 0x3f;
			if (enemyType == 31)
				continue;

			int worldX = (enemies[i + 1] & 0x3ff) - 320 >> 2;
			int enemyWidth = (enemies[i + 2] & 0x3f) << 1;
			int enemyX = worldX - scrollX;
			if (enemyX + enemyWidth <= x || enemyX >= x + width)
				continue;

			int enemyY = (enemies[i + 1] >> 16 & 0x3ff) - 320 >> 2;
			int enemyHeight = (enemies[i + 2] & 0xfc0) >> 5;
			if (enemyHeight < 0)
				enemyHeight = 0 - enemyHeight;
			if (enemyY + enemyHeight <= y || enemyY >= y + height)
				continue;

			int flash = 0;
			int hits = (enemies[i + 2] >> 17) & 0x7f;
			int stepBits = enemies[i] & ~0xffffff;
			// A forced hit destroys anything except types 13..16, which lose one hit point as
			// usual.
			if (force != 0 && !(enemyType >= 13 && enemyType <= 16))
				hits = 1;
			if (--hits <= 0)
			{
				// Type 2 drops a type 36 item at its position, then explodes.
				if (enemyType == 2)
					spawn(enemyX + scrollX << 2, enemyY << 2, 36, 0, enemies);
				else
				{
					if (enemyType == 36)
					{
						//Power-up main weapon
						int kind = (enemies[i] >> 12) & 0x7f;
						// Item kinds 18 and 19 pick the main weapon. The same kind raises power,
						// up to 3; the other kind switches weapon and keeps the power.
						if (kind == 18)
						{
							if (weaponState[0] == 0)
							{
								if (++powerLevels[0] > 3)
									powerLevels[0] = 3;
							} else
								weaponState[0] = 0;
						} else if (kind == 19)
						{
							if (weaponState[0] == 1)
							{
								if (++powerLevels[0] > 3)
									powerLevels[0] = 3;
							} else
								weaponState[0] = 1;
						}
						enemies[i] = 0;
						continue;
					}
					if (enemyType == 38)
					{	
						//Power-up missiles
						int kind = (enemies[i] >> 12) & 0x7f;
						// Kinds 20 and 21 pick missile types 1 and 2. The first missile item sets
						// power 1, the same kind raises it up to 3, and the other kind switches
						// type and keeps the power.
						if (kind == 20)
						{	
							if (weaponState[1] == 0)
							{
								weaponState[1] = 1;
								powerLevels[1] = 1;
							} 
							else if (weaponState[1] == 1)
							{
								if (++powerLevels[1] > 3)
									powerLevels[1] = 3;
							} 
							else if (weaponState[1] == 2)
							{
								weaponState[1] = 1;
							}
						}  
						else if (kind == 21)
						{
							if (weaponState[1] == 0)
							{
								weaponState[1] = 2;
								powerLevels[1] = 1;
							} else if (weaponState[1] == 2)
							{
								if (++powerLevels[1] > 3)
									powerLevels[1] = 3;
							} else if (weaponState[1] == 1)
							{
								weaponState[1] = 2;
							}
						}
						enemies[i] = 0;
						continue;
					}
					// Type 44 just scores and vanishes. Type 40 adds a bomb and then explodes.
					if (enemyType == 44)
					{
						grantPoints(i);
						enemies[i] = 0;
						continue;
					}
					if (enemyType == 40)
						bombs++;
				}
				enemyType = 31;
				stepBits = 0;
				hits = 0;
				// Large objects, 32 or more pixels wide, shift their explosion towards their
				// centre by half the excess. For example, width 48 adds (48 - 32) << 1 = 32
				// quarter pixels, which is 8 pixels, to x.
				if (enemyWidth >= 32)
					enemies[i + 1] = enemies[i + 1] + (enemyHeight - 32 << 17) + (enemyWidth - 32 << 1);
			}
			else
			{
				flash = 0x40000000;
			}
			// Type and step are rewritten. stepBits is 0 for a new explosion, so its animation starts
			// at step 0.
			enemies[i] &= 0xffffc0;
			enemies[i] += stepBits + enemyType;
			// Word 2 keeps the bonus bits and the hit box and threshold (bits 0..16). It then gets
			// the new hit count, the flash bit if the object survived, and its old flag nibble
			// back.
			enemies[i + 2] &= 0x3001ffff;
			enemies[i + 2] += (hits << 17) + flash + nibble;
			hit = i;
			// Other masks stop at the first hit. Mask 184549376, used by the level-end call and by
			// the bombState 2 test, hits every matching enemy.
			if (type != 184549376)
				break;
		}

		if (type != 117440512 && (x < -width || x > 128 || y < -height || y > 128))
			hit = 256;
		return hit;
	}

	/**
	 * Fills a triple from the type's 7-byte record: frame, script, hit points, threshold, flags,
	 * hit width and hit height. The step, timer and speed fields start at 0, and a 0 speed field
	 * decodes as -32, so fire ORs speeds into word 1 afterwards.
	 */
	private void setSprite(int x, int y, int type, int slot, int sprites[])
	{
		int ax = x + 320;
		int ay = y + 320;
		int record = sectionAdr + (type * 7);
		sprites[slot] = ((dataBuffer[record++] & 0x7f) << 12) + ((dataBuffer[record++] & 0x3f) << 6) + type;
		int hitPoints = dataBuffer[record++] & 0x7f;
		int threshold = dataBuffer[record++] & 0x1f;
		int flags = dataBuffer[record++] & 0xff;
		int hitWidth = dataBuffer[record++] & 0x3f;
		int hitHeight = dataBuffer[record] & 0x3f;
		// In the second stage, each type below 30 that has hit points gets one more, except type
		// 15 placed in slot 69 or 105.
		if (hitPoints > 0 && type < 30 && (type != 15 || slot != 69) && (type != 15 || slot != 105))
			hitPoints += stage;
		sprites[slot + 2] = (flags << 24) + (hitPoints << 17) + (threshold << 12) + (hitHeight << 6) + hitWidth;
		// Objects with flag nibble 8 store x without the view offset.
		if ((flags & 0xf) == 8)
			ax -= scrollX << 2;
		sprites[slot + 1] = (ay << 16) + ax;
	}

	/**
	 * Mode 0 scans indices 3 upward and returns the first free one, or sprites.length - 3 if none
	 * is free. Mode 1 scans downward through 105..72 when bit 8 of flags is set, else 69..0. It
	 * returns the slot found, or -1.
	 */
	private int spawn(int x, int y, int type, int mode, int sprites[])
	{
		int j;
		// Mode 0 never returns index 0, which in playerShots is the ship's slot.
		if (mode == 0)
		{
			for (j = 3; sprites.length - 3 > j; j += 3)
				if (sprites[j] == 0)
				{
					setSprite(x, y, type, j, sprites);
					return j;
				}
			return j;
		}

		int first;
		int last;
		// Bit 8 of record byte 4 chooses the slot range.
		if ((dataBuffer[sectionAdr + type * 7 + 4] & 8) != 0)
		{
			first = 105;
			last = 72;
		}
		else
		{
			first = 69;
			last = 0;
		}
		for (j = first; j >= last; j -= 3)
		{
			if (sprites[j] == 0)
			{
				setSprite(x, y, type, j, sprites);
				break;
			}
		}
		return j >= last ? j : -1;
	}

	/**
	 * Unsigned big-endian 16-bit value; for example, bytes 0x01, 0x2C give 300.
	 */
	private int readShort(int i)
	{
		return (dataBuffer[i] << 8 & 0xff00) + (dataBuffer[i + 1] & 0xff);
	}

    /**
     * Puts the ship in slot 0 at x 57, just below the screen, with a 28-pass fly-in. After a
     * beaten boss (hitCount 4 or more, bossDefeated already cleared) it only clears hitCount, so
     * bombs and weapons carry into the next level. Otherwise it restores 3 bombs and the basic
     * weapons.
     */
    private void resetPlayer()
    {
            playerX = 57;
            flyIn = 28;
            playerY = 100 + flyIn;

            setSprite(playerX << 2, playerY << 2, 30, 0, playerShots);

            if (hitCount >= 4 && !bossDefeated)
            {
                    hitCount = 0;
                    return;
            }
            bombs = 3;
            for (int i = 0; i < 2; i++)
            {
                    powerLevels[i] = 0;
                    weaponState[i] = 0;
            }
    }

	/**
	 * Resets per-level state and reads table offsets from the header. A zero hitCount means a new
	 * game, which also resets score, lives and auto fire. After a beaten boss these carry over, so
	 * initLevel must run before resetPlayer clears hitCount.
	 */
	private void initLevel()
	{
		alertCounter = 0;
		if (hitCount == 0)
		{
			score = 0;
			lives = 3;
			autoFire = 0;
			bombState = 0;
		}
		bombState = 0;
		deathFrame = 0;
		timeout = 0;
		nextGameState = 0;
		reload = 0;
		missileReload = 0;
		mapEnd = 0;
		verticalOffset = 0;
		drawOffset = 0;
		scrollX = 16;
		spawnTableAdr = readShort(18);
		sectionAdr = readShort(22);
		scriptIndexAdr = readShort(24);
		scriptAdr = readShort(26);
		// Play starts at map row 8, with spawnPos at the first 0xff in the spawn table at offset 8
		// or later.
		mapRow = 8;
		spawnPos = 0;
		while ((dataBuffer[spawnPos + spawnTableAdr] & 0xff) != 255 || mapRow > spawnPos)
			spawnPos++;
		// Clears every object, including the ship in playerShots slot 0, which resetPlayer then
		// rebuilds.
		for (tileIndex = 105; tileIndex >= 0; tileIndex -= 3)
			enemies[tileIndex] = 0;
		for (tileIndex = 96; tileIndex >= 0; tileIndex -= 3)
			playerShots[tileIndex] = 0;
	}

	// direction sector 0..31 from (x2 + 16, y2) towards (x1, y1)
	private int getAngleSector(int x1, int y1, int x2, int y2)
	{
		// The returned sector s makes (sin[s], sin[s + 24 & 31]) point from (x1, y1) towards (x2 +
		// 16, y2). For example, from (0, 0) towards (10, 10): distX = -10 and distY = -10, m = 256
		// gives sector 4, and with both negative the result is 16 - 4 = 12, where sin[12] and
		// sin[4] are both 15.
		x2 += 16;
		int distX = x1 - x2;
		int distY = y1 - y2;
		int sector;
		if (distX == 0)
		{
			if (distY < 0)
				sector = 16;
			else
				sector = 0;
		}
		else
		{			
			// m is the slope |dy / dx| times 256. It is compared against set thresholds that split
			// each quadrant into 8 sectors; a steep slope above 896 gives sector 0.
			int m = (distY << 8) / distX;		
			if (m < 0)
				m = 0 - m;
			
			if(m > 896) sector = 0;
			else
			if(m > 640) sector = 1;
			else
			if(m > 448) sector = 2;
			else
			if(m > 320) sector = 3;
			else
			if(m > 224) sector = 4;
			else
			if(m > 160) sector = 5;
			else
			if(m > 96) sector = 6;
			else
			if(m > 32) sector = 7;
			else
				sector = 8;		
			
			if (distX < 0)
			{
				if (distY < 0)
					sector = 16 - sector;
			}
			else if (distY < 0)
				sector += 16;
			else
				sector = 32 - sector;
		}
		return sector & 0x1f;
	}
	
    /**
     * Runs on the loop thread after the repaint. It does nothing during a countdown, outside play
     * or while a menu is open.
     */
    private void fire()
    {
		// Main shots fire every 3 frames and missiles every 15, counted by reload and missileReload in
		// the loop.
		if (timeout == 0 && gameState == PLAYING && menuState == 0)
		{
			// Spawned shots get their speed ORed into word 1. For example, 0xf0008000 gives speedY
			// 60 (15 pixels up per pass) and speedX 32, which decodes as 0.
			int id;
			if (reload <= 0)
			{
				reload = 3;
				// Spread power 0..3 fires 1, 2, 3 or 5 shots. The side shots use 0xc0004000 or
				// 0xc000c000 (speedY 48, speedX -16 or +16), and the outer pair uses 0x70002000 or
				// 0x7000e000. Each side shot gets its own frame written into bits 12..18.
				if (weaponState[0] == 0)
				{
					// spread shots
					if (powerLevels[0] == 0)
					{
						id = spawn((playerX + 4 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
					}
					else if (powerLevels[0] == 1)
					{
						id = spawn((playerX + 0 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						id = spawn((playerX + 8 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
					}
					else if (powerLevels[0] == 2)
					{
						id = spawn((playerX + 4 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						id = spawn((playerX + 0 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0xc0004000;
						playerShots[id] &= 0xfff80fff;
						playerShots[id] |= 0x0000d000;
						id = spawn((playerX + 8 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0xc000c000;
						playerShots[id] &= 0xfff80fff;
						playerShots[id] |= 0x0000f000;
					}
					else if (powerLevels[0] == 3)
					{
						id = spawn((playerX + 4 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						id = spawn((playerX + 0 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0xc0004000;
						playerShots[id] &= 0xfff80fff;
						playerShots[id] |= 0x0000d000;
						id = spawn((playerX + 8 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0xc000c000;
						playerShots[id] &= 0xfff80fff;
						playerShots[id] |= 0x0000f000;
						id = spawn((playerX - 4 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0x70002000;
						playerShots[id] &= 0xfff80fff;
						playerShots[id] |= 0x0000e000;
						id = spawn((playerX + 12 + scrollX) << 2, (playerY + 4) << 2, 32, 0, playerShots);
						playerShots[id + 1] |= 0x7000e000;
						playerShots[id] &= 0xfff80fff;
						playerShots[id] |= 0x00010000;
					}
				}
				else
				{
					// lasers
					if (powerLevels[0] == 0)
					{
						// Lasers at power 0 fire one segment. Higher powers fire three segments 15
						// pixels apart, and powers 2 and 3 use type 35 with the frame raised by 1
						// or 2 (4096 is 1 << 12).
						id = spawn((playerX + 1 + 3 + scrollX) << 2, (playerY + 1) << 2, 34, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
					}
					else if (powerLevels[0] == 1)
					{
						id = spawn((playerX + 1 + 3 + scrollX) << 2, (playerY + 1) << 2, 34, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						id = spawn((playerX + 1 + 3 + scrollX) << 2, (playerY + 1 - 15) << 2, 34, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						id = spawn((playerX + 1 + 3 + scrollX) << 2, (playerY + 1 - 30) << 2, 34, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
					}
					else if (powerLevels[0] == 2)
					{
						id = spawn((playerX + 1 + scrollX) << 2, (playerY + 1) << 2, 35, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						playerShots[id] += 4096;
						id = spawn((playerX + 1 + scrollX) << 2, (playerY + 1 - 15) << 2, 35, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						playerShots[id] += 4096;
						id = spawn((playerX + 1 + scrollX) << 2, (playerY + 1 - 30) << 2, 35, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						playerShots[id] += 4096;
					}
					else if (powerLevels[0] == 3)
					{
						id = spawn((playerX + 1 + scrollX) << 2, (playerY + 1) << 2, 35, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						playerShots[id] += 8192;
						id = spawn((playerX + 1 + scrollX) << 2, (playerY + 1 - 15) << 2, 35, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						playerShots[id] += 8192;
						id = spawn((playerX + 1 + scrollX) << 2, (playerY + 1 - 30) << 2, 35, 0, playerShots);
						playerShots[id + 1] |= 0xf0008000;
						playerShots[id] += 8192;
					}
				}
			}

			// Missiles fire every 15 passes. The type 41 pair drifts apart: 0x40007000 and
			// 0x40009000 give speedY 16 and speedX -4 or +4.
			if (missileReload <= 0)
			{
				missileReload = 15;
				if (weaponState[1] == 1)
				{
					//guided missiles
					if (powerLevels[1] == 1)
					{
						id = spawn((playerX + 1 + scrollX) << 2, (playerY + 4) << 2, 41, 0, playerShots);
						playerShots[id + 1] |= 0x40008000;
					}
					else if (powerLevels[1] == 2)
					{
						id = spawn((playerX + 1 + 6 + scrollX) << 2, (playerY + 4) << 2, 41, 0, playerShots);
						playerShots[id + 1] |= 0x40007000;
						id = spawn((playerX + 1 - 6 + scrollX) << 2, (playerY + 4) << 2, 41, 0, playerShots);
						playerShots[id + 1] |= 0x40009000;
					}
					else if (powerLevels[1] == 3)
					{
						id = spawn((playerX + 1 + scrollX) << 2, (playerY + 4) << 2, 41, 0, playerShots);
						playerShots[id + 1] |= 0x40008000;
						id = spawn((playerX + 1 + 6 + scrollX) << 2, (playerY + 4) << 2, 41, 0, playerShots);
						playerShots[id + 1] |= 0x40007000;
						id = spawn((playerX + 1 - 6 + scrollX) << 2, (playerY + 4) << 2, 41, 0, playerShots);
						playerShots[id + 1] |= 0x40009000;
					}
				}

				if (weaponState[1] == 2)
				{
					//pursuing missiles
					if (powerLevels[1] == 1)
					{
						spawn((playerX + 2 + scrollX) << 2, (playerY + 4) << 2, 42, 0, playerShots);
						return;
					}
					else if (powerLevels[1] == 2)
					{
						// Adding 224 << 16 sets the timer field to 28, and adding 32 << 16 sets it
						// to 4, so the side missiles start heading up-left and up-right.
						id = spawn((playerX + 2 - 5 + scrollX) << 2, (playerY + 4) << 2, 42, 0, playerShots);
						playerShots[id] += 224 << 16;
						id = spawn((playerX + 2 + 5 + scrollX) << 2, (playerY + 4) << 2, 42, 0, playerShots);
						playerShots[id] += 32 << 16;
						return;
					}
					else if (powerLevels[1] == 3)
					{
						spawn((playerX + 2 + scrollX) << 2, (playerY + 4) << 2, 42, 0, playerShots);
						id = spawn((playerX + 2 - 5 + scrollX) << 2, (playerY + 4) << 2, 42, 0, playerShots);
						playerShots[id] += 224 << 16;
						id = spawn((playerX + 2 + 5 + scrollX) << 2, (playerY + 4) << 2, 42, 0, playerShots);
						playerShots[id] += 32 << 16;
					}
				}
			}
		}
	}

	/**
	 * Paints the state left by run: the draw lists and HUD in play, a progress bar while loading,
	 * or the menu screens. The play paint calls drawMap, which writes the shared registers
	 * tileIndex, tileCount, posX and posY.
	 */
	public void paint(Graphics g)
	{
		if (gameState == PLAYING)
		{
			if (menuState == 0)
			{
				drawMap(g);
				for (int i = 0; i < 37; i++)
				{
					if (spriteActive[i] == 1)
					{
						int image = spritePositions[i][0];
						// part counts images from slot 114. Parts 24 and up are the recoloured
						// copies 20 slots on and follow the rules of part - 20. Parts 6, 9 and 10
						// are drawn plainly, 16..23 as boss pieces, and a few level-specific parts
						// plainly or flipped. All others are drawn as the image plus its mirror,
						// placed one image width to the right.
						int part = image - 60 - 54;
						if (part < 0)
						{
							g.drawImage(images[spritePositions[i][0]], spritePositions[i][1], spritePositions[i][2], 0);
						}
						else
						{
							if (part >= 24)
								part -= 20;
							if (part != 6 && part != 9 && part != 10)
							{
								if (part >= 16 && part <= 23)
								{
									drawBossPart(g, part, image, spritePositions[i][1], spritePositions[i][2]);
								}
								else
								{
									if (level == 2)
									{
										if (part == 11)
										{
											g.drawImage(images[image], spritePositions[i][1], spritePositions[i][2], 0);
											continue;
										}
									}
									else if (level == 3)
									{
										if (part == 14)
										{
											g.drawImage(images[image], spritePositions[i][1], spritePositions[i][2], 0);
											continue;
										}
										if (part == 15)
										{
											directGraphics.drawImage(images[image - 1], spritePositions[i][1], spritePositions[i][2], 0, DirectGraphics.FLIP_HORIZONTAL);
											continue;
										}
									}
									if (images[image] != null)
									{
										int width = images[image].getWidth();
										drawMirrored(g, image, spritePositions[i][1], spritePositions[i][2], width);
									}
								}
							}
							else
							{
								g.drawImage(images[image], spritePositions[i][1], spritePositions[i][2], 0);
							}
						}
					}
				}
				for (int i = 0; i < 37; i++)
				{
					if (shotActive[i] == 1)
					{
						// Shot images 111 and 112 are drawn mirrored, with the copy 45 pixels to
						// the right.
						if (shotPositions[i][0] != 111 && shotPositions[i][0] != 112)
						{
							if (images[shotPositions[i][0]] != null)
								g.drawImage(images[shotPositions[i][0]], shotPositions[i][1], shotPositions[i][2], 0);
						}
						else
						{
							drawMirrored(g, shotPositions[i][0], shotPositions[i][1], shotPositions[i][2], 45);
						}
					}
				}
				g.setColor(255, 255, 255);
				g.drawString("" + score, 8, 4, 0);
				g.setFont(font);
				g.drawString("" + (stage + 1) + "-" + level, 127, 126, 40);
				// One icon per spare life, so lives - 1 icons are drawn; bombs are drawn along the
				// bottom edge.
				for (int i = 1; i < lives; i++)
					g.drawImage(images[64], 128 - (i << 3), 6, 0);
				for (int i = 0; i < bombs; i++)
					g.drawImage(images[82], i * 7 + 1, 121, 0);
				// During the countdown after a level end the result lines are shown, and after
				// level 2-3 the score is added to them.
				if (timeout != 0 && nextGameState == LEVEL_END)
				{
					for (int i = 0; i < 3; i++)
						resultMessage[i] = "";
					if (stage + 1 == 2 && level == 3)
					{
						resultMessage[0] = "   \u606d\u559c!";
						resultMessage[1] = "\u5956\u91d1 10000";
						drawResultMessage(g, 23);
						g.drawString("\u5206\u6570:", 64, 68, 17);
						g.drawString("" + score, 64, 83, 17);
					}
					else
					{
						resultMessage[0] = " \u5b8c\u6210\u4efb\u52a1";
						resultMessage[1] = "\u5956\u91d1 10000";
						drawResultMessage(g, 43);
					}
				}
				if (message != "")
				{
					g.setColor(255, 255, 255);
					g.drawString(message, 64, 56, 17);
				}
			}
		}
		else if (gameState == LOAD)
		{
			// The first load shows the title art on white; later loads show a black screen. When
			// paused, the text and bar move 10 pixels up.
			if (firstLoad == 1)
			{
				g.setColor(16777215);
				g.fillRect(0, 0, 128, 128);
				if (pageImages[2] != null)
				{
					g.drawImage(pageImages[2], 0, 0, 20);
					g.drawImage(pageImages[3], 64, 74, 3);
				}
				g.setColor(0);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				g.setColor(16777215);
			}
			g.setFont(font);
			int offset = 0;
			String s = "\u8f7d\u5165\u4e2d...";
			if (paused)
			{
				offset = 10;
				s = "\u6682\u505c\u4e2d...";
			}
			g.drawString(s, 18, 95 - offset, 20);
			// The bar is frame * 90 / 157 pixels wide, at most 90; for example, 79 images give 45
			// pixels.
			int progress = frame * 90 / 157;
			if (progress > 90)
				progress = 90;
			g.setColor(4210752);
			g.fillRect(18, 109 - offset, 92, 11);
			g.setColor(12632256);
			g.fillRect(19, 110 - offset, progress, 9);
		}
		else if (gameState == INTRO)
		{
			g.setFont(font);
			drawIntro(g);
		}
		else if (gameState == LEVEL_MENU)
			drawMainMenu(g);
		else if (gameState == SHOW_HISCORE)
			drawHighScores(g);
		else if (gameState == ABOUT)
			drawAbout(g);
		else if (gameState == SOUND)
			drawSoundOptions(g);
		else if (gameState == HELP)
			drawHelp(g);
		else if (gameState == SPLASH)
		{
			// For the first 12 splash frames, a white box shrinks by 10 pixels per frame to
			// uncover the logo line; after that the logo image is drawn.
			clearScreen(g, 16777215);
			g.setFont(boldFont);
			g.setColor(16711680);
			g.drawString("\u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd", 64, 104, 33);
			g.setColor(255, 255, 255);
			if (splashFrame < 12)
			{
				g.fillRect(5 + splashFrame * 10, 84, (12 - splashFrame) * 10, 30);
			}
			else
			{
				if (pageImages[1] != null)
					g.drawImage(pageImages[1], 64, 84, 33);
				// directGraphics is assigned only here. drawMirrored and drawBossPart need a
				// splash frame painted past splashFrame 12.
				directGraphics = DirectUtils.getDirectGraphics(g);
			}
		}
		// Soft keys are drawn for every state numbered above PLAYING, and for LOAD.
		if (gameState > PLAYING || gameState == LOAD)
			drawSoftKeys(g, 0);
	}

	// draws an image and its horizontal mirror next to it
	protected void drawMirrored(Graphics g, int image, int x, int y, int offset)
	{
		g.drawImage(images[image], x, y, 0);
		directGraphics.drawImage(images[image], x + offset, y, 0, DirectGraphics.FLIP_HORIZONTAL);
	}

	/**
	 * Boss pieces sit on a base image: slot 131, or slot 151 for recoloured pieces (images 138 and
	 * up). Each piece is centred 10 pixels in. Parts 17..19 draw slot 154 - part (plus 20 for
	 * recoloured pieces) flipped horizontally, part 20 draws image - 4 upside down, and parts 16
	 * and 21..23 draw their own image.
	 */
	protected void drawBossPart(Graphics g, int part, int image, int x, int y)
	{
		g.drawImage(images[image / 138 * 20 + 60 + 54 + 17], x, y, 0);
		if (part <= 20 && part != 16)
		{
			if (part > 16 && part < 20)
			{
				directGraphics.drawImage(images[154 - part + image / 138 * 20], x + 10, y + 10, 3, DirectGraphics.FLIP_HORIZONTAL);
				return;
			}
			if (part == 20)
				directGraphics.drawImage(images[image - 4], x + 10, y + 10, 3, DirectGraphics.FLIP_VERTICAL);
			return;
		}
		g.drawImage(images[image], x + 10, y + 10, 3);
	}

	/**
	 * Lines are 15 pixels apart, starting at y + 2. An empty line still takes up its space.
	 */
	private void drawResultMessage(Graphics g, int y)
	{
		g.setColor(255, 255, 255);
		for (int i = 0; i < 3; i++)
		{
			if (resultMessage[i].length() > 0)
				g.drawString(resultMessage[i], 64, 12 + y - 10, 17);
			y += 15;
		}
	}
	
	/**
	 * Soft keys (-6 for left, -7 for right) are handled in every state, before any game actions.
	 */
	protected void keyPressed(int keyCode)
	{
		int action = mapKeyCode(keyCode);

		if (keyCode == -6)
		{
			handleSoftKey(leftSoftLabel);
			return;
		}
		if (keyCode == -7)
		{
			handleSoftKey(rightSoftLabel);
			return;
		}
		
		// In play, keys only set flags for the loop, apart from the bomb: key * spawns a type 43
		// object at once when a bomb is left and none is active.
		if (gameState == PLAYING)
		{
			switch (action)
			{
				case UP:
					keyMask |= 4;
					return;
				case LEFT:
					keyMask |= 1;
					return;
				case RIGHT:
					keyMask |= 2;
					return;
				case DOWN:
					keyMask |= 8;
					return;
				case 128:	// key "0"
					firePressed = true;
					return;
				default:
					if (keyCode == KEY_NUM5)
					{
						autoFire ^= 1;
						return;
					}
					if (keyCode == KEY_STAR && bombs > 0 && bombState == 0)  // Key "*" drops a bomb
					{
						bombState = 1;
						bombs--;
						playerShots[spawn((playerX + 2 + scrollX) << 2, (playerY + 4) << 2, 43, 0, playerShots) + 1] |= 0x40008000;
						return;
					}
					break;
			}
		}
		else if (gameState == LEVEL_MENU)
		{
			// Moving wraps between the first visible entry and entry 6. Fire, or a key with no
			// game action (action 0), selects the entry.
			int index = menuState == -1 ? menuIndexInGame : menuIndexMain;
			int first;
			if (menuState == -1)
				first = 2;
			else if (menuState == 0 && savedLevel == 1 && savedStage == 0)
				first = 1;
			else
				first = 0;

			if (action == DOWN)
			{
				if (++index > 6)
					index = first;
			}
			else if (action == UP && --index < first)
				index = 6;

			if (menuState == -1)
				menuIndexInGame = index;
			else
				menuIndexMain = index;
			
			if (action == FIRE || action == 0)
			{
				handleMenuAction(index);
				return;
			}
		}
		else if (gameState != SHOW_HISCORE && gameState != SOUND && gameState != ABOUT)
		{
			if (gameState == HELP)
			{
				if (action == UP && helpPage > 0)
				{
					helpPage--;
					return;
				}
				if (action == DOWN && helpPage < 2)
				{
					helpPage++;
					return;
				}
				if (action == FIRE || action == 0)
				{
					setState(LEVEL_MENU);
					return;
				}
			} 
			else if (gameState == INTRO)
			{
				if (action == FIRE || action == 0)
				{
					handleMenuAction(1);
					return;
				}
			} 
			else if (gameState == SPLASH)
			{
				// Any key skips the splash wipe by jumping to frame 19.
				splashFrame = 19;
				repaint();
			}
		}
		else if (action == FIRE || action == 0)
		{
			setState(LEVEL_MENU);
			return;
		}
	}
	
	protected void keyRepeated(int keyCode)
	{
		
	}
	
	/**
	 * Releasing a key clears only direction bits; fire is a one-shot flag that the loop consumes.
	 */
	protected void keyReleased(int keyCode)
	{
		switch(mapKeyCode(keyCode))
		{
		case UP:
			keyMask&= ~4;
			break;
		case LEFT:
			keyMask&= ~1;
			break;
		case RIGHT:
			keyMask&= ~2;
			break;
		case DOWN:
			keyMask&= ~8;
			break;
		default:
			break;
		}
	}

	/**
	 * Number keys 2, 4, 6 and 8 map to directions, and 0 maps to the private code 128, which
	 * matches none of the Canvas game action values. All other keys use getGameAction.
	 */
	private int mapKeyCode(int keyCode)
	{
		switch(keyCode)
		{
			case KEY_NUM0:
				return 128;
			case KEY_NUM2:
				return UP;
			case KEY_NUM4:
				return LEFT;
			case KEY_NUM6:
				return RIGHT;
			case KEY_NUM8:
				return DOWN;
			default:
				return getGameAction(keyCode);
		}
	}
	
	/**
	 * Records the current score and saves before ending the MIDlet.
	 */
	protected void exitGame()
	{
		updateHighScores();
		saveRecords();
		midlet.notifyDestroyed();
	}

	/**
	 * Sets REBEGIN directly, without updating the soft keys; the loop turns it into INTRO through
	 * setState, which sets them. The menu preselects continue (0) when progress is saved, and
	 * start (1) otherwise.
	 */
	protected void backToTitle()
	{	
		mapRow = 8;
		scrollX = 16;
		menuIndexMain = savedLevel == 1 && savedStage == 0 ? 1 : 0;
		menuIndexInGame = 2;
		menuState = 0;
		hitCount = 0;
		gameState = REBEGIN;

		for (int i = 0; i < 2; i++)
		{
			powerLevels[i] = 0;
			weaponState[i] = 0;
		}
	
		repaint();
	}
	
	/**
	 * Scrolls the map behind the title from within paint. At the end row it jumps back to row 10,
	 * so the background repeats.
	 */
	protected void drawIntro(Graphics g)
	{
		step = dataBuffer[mapRow * 10 + 32] & 0xff;
		verticalOffset++;
		if (step != 0xff)
		{
			drawOffset = verticalOffset;
		} 
		else
		{
			mapRow = 10;
			scrollX = 16;
		}
		
		if (verticalOffset > 16)
		{
			verticalOffset -= 16;
			if (mapEnd == 0)
			{
				drawOffset = verticalOffset;
				mapRow++;
			}
		}
		
		drawMap(g);
		g.drawImage(pageImages[5], 64, 8, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(pageImages[4], 64, 115, Graphics.HCENTER | Graphics.BOTTOM); 
	}
	
	/**
	 * Draws 9 rows of ten 16-pixel tiles. Map row mapRow - i is drawn at y 16 * (i - 1) +
	 * drawOffset - 1, so mapRow is at the top and the rows below it have smaller numbers. Tile
	 * bytes start at offset 32, 10 per row, and their low six bits select the image.
	 */
	protected void drawMap(Graphics g)
	{	
		for (tileIndex = 8; tileIndex >= 0; tileIndex--)
		{
			for (tileCount = 9; tileCount >= 0; tileCount--)
			{
				posX = dataBuffer[(mapRow - tileIndex) * 10 + tileCount + 32] & 0x3f;
				if (images[posX] != null)
				{
					posY = 16 * tileCount - scrollX;
					if (posY >= -16 && posY <= 128)
						g.drawImage(images[posX], posY, 16 * (tileIndex - 1) + drawOffset - 1, 0);
				}
			}
		}		
	}

	/**
	 * Entries 0..6 match mainMenuText. Entry 6 saves and returns to the title when chosen from the
	 * in-game menu; from the main menu it exits.
	 */
	protected void handleMenuAction(int command)
	{
		switch (command)
		{		
		case 0: 
			selectLevel(savedLevel, savedStage);
			return;
		case 1:
			newGameChosen = true;
			selectLevel(1, 0);
			return;		
		case 2:  
			helpPage = 0;			
			setState(HELP);
			return;
		case 3:		
			setState(SHOW_HISCORE);
			return;	
		case 4: 
			setState(SOUND);
			return;
		case 5: 
			setState(ABOUT);
			return;
		case 6:	
			if (menuState == -1)
			{
				updateHighScores();
				saveRecords();
				backToTitle();	
				return;
			}
			exitGame();
		    break;
		default:
			break;
		}
	}

	/**
	 * If the requested level and stage match the current ones, play starts without reloading:
	 * LOAD_SOUND is set before initLevel and resetPlayer run, and the next pass loads the tune.
	 * Otherwise the data reloads, and nextGameState RELOAD_DATA, being nonzero, makes the end of
	 * the load start the level.
	 */
	protected void selectLevel(int newLevel, int newStage)
	{
		if (level == newLevel && stage == newStage)
		{
			if (newGameChosen)
			{						
				level = 1;
                stage = 0;
				newGameChosen = false;
			}
			setState(LOAD_SOUND);
			initLevel();
			resetPlayer();
			return;
		}
		level = newLevel;
		stage = newStage;			
		setState(RELOAD_DATA);
		nextGameState = RELOAD_DATA;
	}

	protected void drawMainMenu(Graphics g)
	{
		int lineHeight = boldFont.getHeight() + 2;
		int first;
		int selected;
		if (menuState == -1)
		{
			first = 2;
			selected = menuIndexInGame - 2;
		}
		else if (menuState == 0 && savedLevel == 1 && savedStage == 0)
		{
			first = 1;
			selected = menuIndexMain - 1;
		}
		else
		{
			first = 0;
			selected = menuIndexMain;
		}
		int top = (91 - (7 - first) * lineHeight) / 2 + 23;
		clearScreen(g, 0);
		g.setColor(16711680);
		g.drawString("\u96f7\u7535", 64, 3, 17);
		g.setFont(boldFont);
		g.setColor(4210752);
		g.fillRect(0, top + selected * lineHeight - 1, 128, lineHeight - 1);
		g.setColor(16777215);
		for (int i = first, row = 0; i < 7; i++, row++)
			g.drawString(mainMenuText[i], 64, top + row * lineHeight, 17);
	}

	protected void drawHighScores(Graphics g)
	{
		clearScreen(g, 0);
		g.setColor(16711680);
		g.drawString("\u9ad8\u5206\u699c", 64, 3, 17);
		g.setFont(font);
		g.setColor(16777215);
		for (int i = 0; i < 5; i++)
			g.drawString((i + 1) + ". " + highScores[i], 44, 30 + i * 15, 20);
	}

	protected void drawSoundOptions(Graphics g)
	{
		clearScreen(g, 0);
		g.setColor(16711680);
		g.drawString("\u9009    \u9879", 64, 3, 17);
		g.setFont(font);
		g.setColor(16777215);
		g.drawString(settings[0] == 0 ? "\u58f0\u97f3  \u5f00" : "\u58f0\u97f3  \u5173", 64, 50, 17);
	}

	/**
	 * Each page scrolls 8 lines: scroll = helpPage * line height << 3. For example, 13-pixel lines
	 * give 104 pixels for page 1. The clip keeps the text off the scroll bar and the soft key row.
	 */
	private void drawHelp(Graphics g)
	{
		int scroll = helpPage * (font.getHeight() + 1) << 3;
		clearScreen(g, 0);
		drawScrollBar(g, 114, 8, helpPage, helpPage + 1, helpPageCount, 0, 12632256, 255);
		g.setColor(16711680);
		if (helpPage == 0)
			g.drawString("\u8bf4    \u660e", 59, 3, 17);
		g.setFont(font);
		g.setColor(16777215);
		g.setClip(0, 0, 118, 110);
		drawTextLines(g, 0, 110, font, helpText, 2, 20 - scroll, 20);
		g.setClip(0, 0, 128, 128);
	}

	// draws the lines whose y lies in [top, bottom) and returns the y after the last line
	public int drawTextLines(Graphics g, int top, int bottom, Font f, String[] lines, int x, int y, int anchor)
	{
		// Lines outside the range are skipped but still advance y.
		int lineHeight = f.getHeight() + 1;
		for (int i = 0; i < lines.length; i++)
		{
			if (top <= y && y < bottom)
				g.drawString(lines[i], x, y, anchor);
			y += lineHeight;
		}
		return y;
	}

	/**
	 * The bar spans height * start / total to height * end / total, inside a one-pixel frame at
	 * the right edge. For example, height 114 and page 1 of 3 give 38 to 76.
	 */
	private void drawScrollBar(Graphics g, int height, int width, int start, int end, int total, int frameColor, int backColor, int barColor)
	{
		int barTop = height * start / total;
		if (end > total)
			end = total;
		g.setColor(frameColor);
		g.fillRect(128 - width, 0, width, height);
		g.setColor(backColor);
		g.fillRect(129 - width, 1, width - 2, height - 2);
		g.setColor(barColor);
		g.fillRect(129 - width, barTop + 1, width - 2, height * end / total - barTop - 2);
	}

	protected void drawAbout(Graphics g)
	{
		clearScreen(g, 0);
		g.setColor(16711680);
		g.drawString("\u5173    \u4e8e", 64, 3, 17);
		g.setFont(font);
		g.drawString("gamestudio", 64, (boldFont.getHeight() + 1) * 6 + 20, 17);
		g.setColor(16777215);
		drawTextLines(g, 0, 114, font, aboutText, 64, 20, 17);
	}

	// sounds are stored one after another in the resource "/ott"
	protected void loadSound(int index)
	{
		// The old clip is dropped and garbage collected first. For example, tune index 2 starts
		// after 135 + 133 = 268 bytes.
		soundIndex = index;
		soundClips[0] = null;
		System.gc();
		sleep(10L);
		try
		{
			long offset = 0L;
			byte[] data = new byte[soundSizes[index]];
			InputStream stream = getClass().getResourceAsStream("/ott");
			for (int i = 0; i < index; i++)
				offset += soundSizes[i];
			stream.skip(offset);
			stream.read(data);
			soundClips[0] = new Sound(data, 1);
			soundClips[0].init(data, 1);
			stream.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Always plays the loaded clip, whatever sound says. A successful play records 0 as
	 * currentSound; with sound off, the argument is recorded without being played.
	 */
	protected void playSound(int sound)
	{
		if (settings[0] == 0)
		{
			try
			{
				if (currentSound != sound)
					stopSound();
				soundClips[0].play(0);
				sound = 0;
			}
			catch (Exception e)
			{
			}
		}
		currentSound = sound;
		lastSound = sound;
	}

	/**
	 * Leaves currentSound unchanged; callers set it to -1 when the tune must stay stopped.
	 */
	protected void stopSound()
	{
		if (currentSound != -1)
		{
			try
			{
				soundClips[0].stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * The first run creates records 1..3 in order: settings (4 bytes), five scores, then savedLevel
	 * and savedStage. Out-of-range saved values fall back to 1-0.
	 */
	protected void loadRecords()
	{
		try
		{
			// Fewer than 2 records means a fresh store. Records are then added in the order 1, 2,
			// 3, and later getRecord and setRecord calls rely on those ids.
			byte[] bs = new byte[20];
			RecordStore store = RecordStore.openRecordStore("c2sraiden", true);
			if (store.getNumRecords() < 2)
			{
				writeInt(settings, 0, 0);
				for (int i = bs.length - 1; i >= 0; i--)
					bs[i] = 0;
				store.addRecord(settings, 0, 4);
				store.addRecord(bs, 0, bs.length);
				store.addRecord(bs, 0, 8);
				for (int i = 0; i < 5; i++)
					highScores[i] = 0;
				savedLevel = 1;
				savedStage = 0;
			}
			else
			{
				// settings is replaced by the stored bytes, and readInt reads 4-byte big-endian
				// ints.
				settings = store.getRecord(1);
				byte[] record = store.getRecord(2);
				for (int i = 0; i < 5; i++)
					highScores[i] = readInt(record, i);
				byte[] record1 = store.getRecord(3);
				savedLevel = readInt(record1, 0);
				savedStage = readInt(record1, 1);
			}
			store.closeRecordStore();
			if (savedLevel < 1 || savedLevel > 3)
				savedLevel = 1;
			if (savedStage < 0 || savedStage >= 2)
				savedStage = 0;
		}
		catch (RecordStoreException e)
		{
		}
	}

	/**
	 * Inserts the score at the first place it beats, shifting lower scores down and dropping the
	 * last. For example, [500, 300, 100, 0, 0] with 400 gives [500, 400, 300, 100, 0]. Ties do not
	 * enter, and score is reset only when it enters.
	 */
	protected void updateHighScores()
	{
		for (int i = 0; i < 5; i++)
		{
			if (highScores[i] < score)
			{
				if (4 != i)
				{
					int[] is = new int[4 - i];
					System.arraycopy(highScores, i, is, 0, is.length);
					System.arraycopy(is, 0, highScores, i + 1, is.length);
				}
				highScores[i] = score;
				score = 0;
				return;
			}
		}
	}

	/**
	 * Opens the store without creating it, so it relies on loadRecords having made the three
	 * records. The 20-byte buffer is reused for record 3, of which only the first 8 bytes are
	 * written.
	 */
	protected void saveRecords()
	{
		try
		{
			byte[] bs = new byte[20];
			RecordStore store = RecordStore.openRecordStore("c2sraiden", false);
			store.setRecord(1, settings, 0, settings.length);
			for (int i = 0; i < 5; i++)
				writeInt(bs, highScores[i], i);
			store.setRecord(2, bs, 0, bs.length);
			writeInt(bs, savedLevel, 0);
			writeInt(bs, savedStage, 1);
			store.setRecord(3, bs, 0, 8);
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
		}
	}

	/**
	 * Big-endian int at byte index * 4; writeInt is its inverse.
	 */
	protected int readInt(byte[] bs, int index)
	{
		return (bs[(index << 2) + 0] & 0xff) << 24 | (bs[(index << 2) + 1] & 0xff) << 16 | (bs[(index << 2) + 2] & 0xff) << 8
				| bs[(index << 2) + 3] & 0xff;
	}

	protected void writeInt(byte[] bs, int value, int index)
	{
		bs[(index << 2) + 0] = (byte) (value >>> 24 & 0xff);
		bs[(index << 2) + 1] = (byte) (value >>> 16 & 0xff);
		bs[(index << 2) + 2] = (byte) (value >>> 8 & 0xff);
		bs[(index << 2) + 3] = (byte) (value >>> 0 & 0xff);
	}

	protected void clearScreen(Graphics g, int color)
	{
		g.setClip(0, 0, 128, 128);
		g.setColor(color);
		g.fillRect(0, 0, 128, 128);
	}

	/**
	 * Labels sit on the bottom line, anchored bottom-left and bottom-right.
	 */
	private void drawSoftKeys(Graphics g, int i)
	{
		g.setColor(16777215);
		g.setFont(boldFont);
		if (leftSoftLabel != 0)
			g.drawString(softKeyText[leftSoftLabel], 2, 127, 36);
		if (rightSoftLabel != 0)
			g.drawString(softKeyText[rightSoftLabel], 126, 127, 40);
	}

	/**
	 * Entering PLAYING always plays the loaded clip from the start.
	 */
	protected void setState(int state)
	{
		gameState = state;
		switch (state)
		{
			case PLAYING:
				playSound(0);
				break;
			default:
				break;
		}
		updateSoftKeys(gameState);
	}
	
	// command is the softKeyText index shown on the soft key
	public void handleSoftKey(int command)
	{
		// Soft keys skip the splash. Command 2 starts a new game, 6 resumes a paused load, 1 and
		// 10 open the menu, 3 selects, 5 goes back and 4 toggles sound.
		if (gameState == SPLASH)
		{
			splashFrame = 19;
			repaint();
			return;
		}
		if (command == 2)
		{
			newGameChosen = true;
			selectLevel(1, 0);
			return;
		}
		if (command == 6)
		{
			paused = false;
			updateSoftKeys(LOAD);
			repaint();
			return;
		}
		if (command != 1 && command != 10)
		{
			if (command == 3)
			{
				handleMenuAction(menuState == -1 ? menuIndexInGame : menuIndexMain);
				return;
			}
			if (command == 5)
			{
				if (gameState == LEVEL_MENU)
				{
					if (menuState == -1)
					{
						menuState = 0;
						setState(PLAYING);
						return;
					}
					backToTitle();
					return;
				}
				setState(LEVEL_MENU);
				return;
			}
			if (command == 4)
				settings[0] = settings[0] == 0 ? (byte) 1 : (byte) 0;
			return;
		}
		// Opening the menu from play marks it as the in-game menu, with the cursor on entry 2.
		if (gameState == PLAYING && menuState == 0)
		{	
			menuState = -1;
			menuIndexInGame = 2;
		}
		stopSound();	
		setState(LEVEL_MENU);	
	}

	/**
	 * Maps a screen to its (left, right) labels: 10 opens the menu during play, 6 continues a
	 * paused load, 5 goes back, 3 selects and 4 toggles sound. A level-end or game-over countdown
	 * in play hides both labels.
	 */
	public void updateSoftKeys(int screen)
	{
		switch (screen)
		{
			case RELOAD_DATA:
				setSoftLabels(0, 0);
				return;
			case LOAD:
				if (paused)
				{
					setSoftLabels(0, 6);
					return;
				}
				setSoftLabels(0, 0);
				break;
			case LEVEL_END:
			case LOAD_SOUND:
				setSoftLabels(0, 0);
				return;
			case PLAYING:
				if (nextGameState == LEVEL_END)
				{
					setSoftLabels(0, 0);
					return;
				}
				if (nextGameState == REBEGIN && screen == PLAYING)
				{
					setSoftLabels(0, 0);
					return;
				}
				setSoftLabels(10, 0);
				return;
			case INTRO:
				setSoftLabels(1, 2);
				return;
			case SHOW_HISCORE:
			case HELP:
			case ABOUT:
				setSoftLabels(0, 5);
				return;
			case SOUND:
				setSoftLabels(4, 5);
				return;
			case LEVEL_MENU:
				setSoftLabels(3, 5);
				return;
			case GAME_OVER:
				setSoftLabels(10, 0);
				return;
			default:
				break;
		}
	}
	
	public void setSoftLabels(int leftIndex, int rightIndex)
	{
		leftSoftLabel = leftIndex;
		rightSoftLabel = rightIndex;
	}
	
	/**
	 * Collects garbage and waits only when the slot held an image.
	 */
	public void releaseImage(int imageIndex)
	{
		if (pageImages[imageIndex] != null)
		{
			pageImages[imageIndex] = null;
			System.gc();
			sleep(15L);
		}
	}

	/**
	 * The size table at imageSizeAdr gives each id's byte size as a big-endian short. The resource
	 * is read again only when its name changes, into a buffer sized by id range. Images follow one
	 * another in it, so ids must arrive in order. Sizes 1 and 35 take no bytes: 1 leaves the slot
	 * unchanged and 35 clears it. Errors are ignored.
	 */
	private void loadPage(int pageId, String pageName)
	{
		try
		{
			tileCount = ((dataBuffer[imageSizeAdr + (pageId << 1)] & 0xFF) << 8) + (dataBuffer[imageSizeAdr + (pageId << 1) + 1] & 0xFF);
			System.gc();								
		
			if (!pageName.equals(currentPageName))
			{
				bufferOffset = 0;

				if (pageName.equals("common"))
					newCommonBuffer();
				
				if (pageId < 60)				
					pageBuffer = new byte[14900];
				else if (pageId < 114)
					pageBuffer = new byte[9500];
				else
				{
					// For ids from 114, timeout sums the sizes of the images above 117, so that
					// bufferOffset - timeout finds the source of each recoloured copy.
					timeout = 0;
					pageBuffer = new byte[4700];
				}
				
				resourceStream = getClass().getResourceAsStream(pageName);
				resourceStream.read(pageBuffer);
				resourceStream.close();
				resourceStream = null;
			}

			currentPageName = pageName;

			if (pageName.equals("common"))
			{	
				tileCount = pageSizes[pageId - 1];
				pageImages[pageId] = Image.createImage(pageBuffer, bufferOffset, tileCount);
				bufferOffset += tileCount;
				return;
			}
			// Id 138 recolours id 118: bufferOffset has passed ids 114..137 and timeout holds the
			// sizes of 118..137, so the difference is where 118 starts. Each copy then advances
			// bufferOffset by its source's size, which keeps the pair in step for 139 onwards.
			if (pageId > 137)
			{		
				// recoloured copy of boss image pageId - 20; timeout holds the size of the boss images loaded since
				tileCount = ((dataBuffer[imageSizeAdr + (pageId - 20 << 1)] & 0xFF) << 8) + (dataBuffer[imageSizeAdr + (pageId - 20 << 1) + 1] & 0xFF);
				if (tileCount == 1)
					return;
				if (tileCount == 35)
				{
					images[pageId] = null;
					return;
				}
				recolorImage(pageBuffer, bufferOffset - timeout, tileCount, pageId);
			}
			else
			{
				if (tileCount == 1)
					return;
				if (tileCount == 35)
				{
					images[pageId] = null;
					return;
				}				
				images[pageId] = Image.createImage(pageBuffer, bufferOffset, tileCount);									
				if (pageId > 117)
					timeout += tileCount;
			}
			bufferOffset += tileCount;
		} 
		catch (Exception exception)
		{
		}
	}

	private void newCommonBuffer()
	{
		pageBuffer = new byte[3310];
	}

	/**
	 * Returns the red, green or blue byte of an RGB int for i 0, 1 or 2, and 0 for any other i.
	 */
	public byte channelValue(int c, int i)
	{
		byte color = 0;
		switch(i)
		{
			// red
			case 0:
				color = (byte)((c & 0xFF0000) >> 16);
				break;
			//green
			case 1:
				color = (byte)((c & 0x00FF00) >> 8);
				break;
			//blue
			case 2:
				color = (byte)(c & 0x0000FF);
				break;
			default:
				break;
		}
		return color;
	}

	// copies a PNG, turns its palette grey and brightens it, fixes the PLTE checksum and creates the image
	public void recolorImage(byte[] data, int offset, int size, int imageId)
	{
		// Works on a copy, so pageBuffer is untouched. Byte 25 is the PNG colour type in the IHDR
		// chunk, and 3 means a palette image; other images are left alone and no image is created.
		byte[] pngData = new byte[size];
		System.arraycopy(data, offset, pngData, 0, size);
		if (pngData[25] == 3) 	// indexed colour
		{	
			int plte = 0;
			for (int i = 25; i < pngData.length; i++)
			{
				if (pngData[i] == 'P' && pngData[i + 1] == 'L' && pngData[i + 2] == 'T' && pngData[i + 3] == 'E')
				{
					plte = i;
					break;
				}
			}
			pngData[plte + 4] = (byte) -8;
			pngData[plte + 5] = (byte) -65;
			pngData[plte + 6] = 36;
			// The palette length is taken from the byte just before "PLTE", which is the low byte
			// of the chunk length.
			int chunkLength = 4 + pngData[plte - 1];	// chunk type plus palette data
			byte[] chunk = new byte[chunkLength];
			for (int i = 0; i < chunk.length; i++)
				chunk[i] = pngData[plte + i];
			int place = 0;
			int colhigh = 0;
			int[] rgb = new int[3];
			// Each entry becomes a grey from its brightest channel plus 50, capped at 255; for
			// example, (100, 180, 60) becomes (230, 230, 230). Bytes read as negative are turned
			// back into 0..255 by adding 256.
			for (int i = plte + 4; i < plte + chunkLength; i += 3)
			{
				for (int n = 0; n < 3; n++)
				{
					if (pngData[i + n] < 0)
						rgb[n] = 127 + pngData[i + n] + 129;
					else
						rgb[n] = pngData[i + n];
				}
				if (rgb[0] >= rgb[1] && rgb[0] >= rgb[2])
				{
					colhigh = rgb[0];
					place = i - plte;
				}
				else if (rgb[1] >= rgb[0] && rgb[1] >= rgb[2])
				{
					colhigh = rgb[1];
					place = i - plte;
				}
				else if (rgb[2] > rgb[0] && rgb[2] > rgb[1])
				{
					colhigh = rgb[2];
					place = i - plte;
				}
				int grey = colhigh + 50 > 255 ? 255 : colhigh + 50;
				colhigh = (grey & 0xff) << 16 | (grey & 0xff) << 8 | (grey & 0xff) << 0;
				chunk[place] = channelValue(colhigh, 0);
				chunk[place + 1] = channelValue(colhigh, 1);
				chunk[place + 2] = channelValue(colhigh, 2);
				pngData[plte + place] = channelValue(colhigh, 0);
				pngData[plte + place + 1] = channelValue(colhigh, 1);
				pngData[plte + place + 2] = channelValue(colhigh, 2);
			}
			// A PNG chunk CRC covers the chunk type and data, which is what chunk holds. The
			// result is written big-endian right after the data.
			int crcPos = plte + chunkLength;
			long crc = crc32(4294967295L, chunk, chunk.length) ^ 0xffffffffL;
			pngData[crcPos] = (byte) ((crc & ~0xffffffL) >> 24);
			pngData[crcPos + 1] = (byte) ((crc & 0xff0000L) >> 16);
			pngData[crcPos + 2] = (byte) ((crc & 0xff00L) >> 8);
			pngData[crcPos + 3] = (byte) (crc & 0xffL);
			try
			{
				images[imageId] = Image.createImage(pngData, 0, size);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Standard table-driven CRC-32 with the reflected polynomial 0xEDB88320; the table is built on
	 * the first call. The caller passes 0xFFFFFFFF as init and inverts the result.
	 */
	public long crc32(long init, byte[] b, int length)
	{
		long crc1 = init;
		if (crcFlag == 0)
		{
			for (int i = 0; i < 256; i++)
			{
				long c = i;
				for (int j = 0; j < 8; j++)
				{
					if ((c & 1L) != 0L)
						c = 0xedb88320L ^ (c >> 1);
					else
						c = (c >> 1);
				}
				crcTable[i] = c;
			}
			crcFlag = 1;
		}
		
		for (int i = 0; i < length; i++)
		{
			// Sign extension of b[i] only touches bits above 7, which the index mask removes.
			crc1 = crcTable[(int) (crc1 ^ b[i]) & 0xff] ^ (crc1 >> 8);
		}
		return crc1;
	}
}
