/*
 * Holds the helpers that every test shares. start launches the emulator once and keeps the Midlet
 * and its canvas in static fields. The other helpers read and write the canvas's declared fields
 * and call its methods by name through reflection. They press keys directly on the canvas and walk
 * the game to known states: the title, the main menu, a new game, or play frozen in the in-game
 * menu. start must run before the rest, and title calls it. waitFor polls every 10 ms and fails
 * the test with an AssertionError on timeout.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.app.Headless;

/** Runs the real MIDlet once per test JVM in headless MicroEmulator and reaches into its canvas. */
class Phone
{
	/**
	 * Left and right soft key codes, passed straight to keyPressed.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Midlet midlet;
	static RaidenCanvas canvas;

	/**
	 * The null check inside a synchronized method starts only one emulator per JVM, so later tests
	 * find the game wherever the previous test left it.
	 */
	static synchronized RaidenCanvas start()
	{
		if (canvas == null)
		{
			// With --rms memory, record stores exist only in this JVM. With the system class
			// loader, the emulator's Midlet and RaidenCanvas are the same classes the tests cast
			// to; a separate loader would make the cast below fail.
			Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"}));
			// A daemon thread lets the JVM exit when the tests end, even though the emulator keeps
			// running.
			host.setDaemon(true);
			host.start();
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Midlet, 20000);
			midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
			// The Midlet fills its screen field some time after it becomes current, so this waits
			// again.
			waitFor(() -> screen() != null, 20000);
			canvas = screen();
		}
		return canvas;
	}

	static RaidenCanvas screen()
	{
		try
		{
			Field f = Midlet.class.getDeclaredField("screen");
			f.setAccessible(true);
			return (RaidenCanvas) f.get(midlet);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(10);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Press and release come back to back on the test thread with no pause between them, unlike
	 * PlayTest.hold.
	 */
	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	static void pressAction(int gameAction)
	{
		press(canvas.getKeyCode(gameAction));
	}

	static Field field(String name)
	{
		try
		{
			// getDeclaredField finds only the fields that RaidenCanvas itself declares, not
			// inherited ones.
			Field f = RaidenCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch (NoSuchFieldException e)
		{
			throw new AssertionError(e);
		}
	}

	static int get(String name)
	{
		// Works only for int fields, because the boxed value is cast to Integer.
		return (Integer) value(name);
	}

	static Object value(String name)
	{
		try
		{
			return field(name).get(canvas);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value)
	{
		try
		{
			// Boxed values are unwrapped by Field.set for primitive fields, so set("score", 900)
			// writes an int.
			field(name).set(canvas, value);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	static Object call(String name, Object... args)
	{
		// Takes the first declared method with a matching name and argument count. Boxed arguments
		// are unwrapped by invoke, and overloads with the same count are not told apart.
		for (Method m : RaidenCanvas.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
				try
				{
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
				catch (ReflectiveOperationException e)
				{
					throw new AssertionError(e);
				}
		throw new AssertionError("no method " + name);
	}

	static int state()
	{
		return get("gameState");
	}

	/** RGB of a pixel of the emulator's screen. */
	static int pixel(int x, int y)
	{
		MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so that tests compare plain 0xRRGGBB values.
		return rgb[0] & 0xffffff;
	}

	/** Waits for the title screen. */
	static void title()
	{
		start();
		// From play or a menu, backToTitle is called. Any other state, such as the startup load,
		// is given 30 s to reach the title by itself.
		if (state() == PLAYING || state() == LEVEL_MENU)
			call("backToTitle");
		waitFor(() -> state() == INTRO, 30000);
	}

	/** Opens the main menu from the title and moves to an item. */
	static void menuItem(int item)
	{
		title();
		press(LEFT_SOFT);
		waitFor(() -> state() == LEVEL_MENU, 2000);
		// The item must be one the menu shows; item 0 needs savedLevel above 1.
		while (canvas.menuIndexMain != item)
			pressAction(Canvas.DOWN);
	}

	/** Starts a new game from the title with 开始 and waits until the ship has flown in. */
	static void newGame()
	{
		title();
		press(RIGHT_SOFT);
		// A flyIn of 0 means the ship has reached its place and play is under the keys.
		waitFor(() -> state() == PLAYING && get("flyIn") == 0, 10000);
	}

	/** Freezes play in the in-game menu. */
	static void freeze()
	{
		press(LEFT_SOFT);
		waitFor(() -> state() == LEVEL_MENU, 2000);
		sleep(120);
	}

	static void resume()
	{
		press(RIGHT_SOFT);
		waitFor(() -> state() == PLAYING, 2000);
	}

	static int[] enemies()
	{
		return (int[]) value("enemies");
	}

	/** Clears the enemies and parks the spawn table on its empty last list. */
	static void quiet()
	{
		// A first int of 0 marks a slot as empty.
		java.util.Arrays.fill(enemies(), 0);
		set("spawnPos", lastListEnd());
	}

	/** Offset in the spawn table of the 0xff that ends the last list. */
	static int lastListEnd()
	{
		byte[] data = canvas.dataBuffer;
		int table = get("spawnTableAdr");
		// Searches from offset 9 for the three bytes 0xff, 0x00, 0xfe and returns the offset of
		// the 0xff.
		int i = 9;
		while (!(data[table + i] == -1 && data[table + i + 1] == 0 && data[table + i + 2] == -2))
			i++;
		return i;
	}

	/** Puts an enemy of a type at a screen position, as the spawn table does; returns its slot. */
	static int spawn(int type, int x, int y)
	{
		// The canvas's spawn takes map positions times 4, so scrollX is added to x and both
		// coordinates are shifted left by 2; for example, x 10 with scrollX 3 gives 52.
		return (Integer) call("spawn", (x + get("scrollX")) << 2, y << 2, type, 1, enemies());
	}

	static int type(int slot)
	{
		// The type is the low 6 bits of the slot's first int.
		return enemies()[slot] & 0x3f;
	}

	static int countType(int[] sprites, int type)
	{
		int n = 0;
		// Slots are three ints wide, and only nonzero first ints are counted, so a type 0 never
		// counts.
		for (int i = 0; i < sprites.length; i += 3)
			if (sprites[i] != 0 && (sprites[i] & 0x3f) == type)
				n++;
		return n;
	}

	/**
	 * The gameState values that the tests wait on.
	 */
	static final int LOAD = 3, PLAYING = 7, INTRO = 8, LEVEL_MENU = 15;
}
