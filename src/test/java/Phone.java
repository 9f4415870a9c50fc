import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the MIDlet from target/classes in MicroEmulator's Headless emulator (its
 * record stores in memory), presses keys as a player does, and reads the game's fields by
 * reflection through the MIDlet's class loader.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53, STAR = 42;

	final MIDlet midlet;
	final Object canvas;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.canvas = midlet.getClass().getField("game").get(null);
	}

	/** The last MIDlet started: its game loop never sleeps, so a new start ends it. */
	private static Phone last;

	/** Starts a fresh MIDlet and waits for its title screen. */
	public static Phone start() throws Exception {
		if (last != null) {
			Field loop = last.canvas.getClass().getDeclaredField("runLoopFlag");
			loop.setAccessible(true);
			loop.setBoolean(last.canvas, false);
		}
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Thread thread = new Thread(() -> Headless.main(new String[] {"--appclasspath", "target/classes", "iApp"}));
		thread.setDaemon(true);
		thread.start();
		waitUntil("the MIDlet starts", () -> {
			MIDlet now = MIDletBridge.getCurrentMIDlet();
			return now != before && now != null && now.getClass().getName().equals("iApp");
		});
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		last = phone;
		phone.waitForScreen(100);
		return phone;
	}

	/** Starts the MIDlet and takes the main menu's first item: a new game, walking on the map. */
	public static Phone newGame() throws Exception {
		Phone phone = start();
		phone.toMainMenu();
		phone.press(KEY_5);
		phone.waitForWalking();
		return phone;
	}

	public void toMainMenu() {
		waitForScreen(101);
		press(KEY_5);
		waitForScreen(104);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Displayable current() {
		return display().getCurrent();
	}

	public void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		pause(250);
	}

	public void hold(int key) {
		display().keyPressed(key);
	}

	public void release(int key) {
		display().keyReleased(key);
		pause(250);
	}

	/** Presses a key, a step at a time, until the condition holds. */
	public void stepUntil(int key, String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out stepping to " + what);
			}
			press(key);
		}
	}

	/** Holds a walking key until the hero stops moving, blocked or taken off by a script. */
	public void walk(int key) {
		hold(key);
		int x, y;
		do {
			x = hero("posX");
			y = hero("posY");
			pause(400);
		} while (x != hero("posX") || y != hero("posY"));
		release(key);
	}

	/** From the start cell, walks down to the elder and talks to him through every page. */
	public void talk() {
		walk(DOWN);
		press(KEY_5);
		waitForScreen(12);
		while (screen() != 11 || getInt("currentState") != 5) {
			if (screen() == 12) {
				press(KEY_5);
			}
			pause(100);
		}
	}

	/** Opens the status menu (right soft key) and chooses its item at index. */
	public void statusMenu(int index) {
		press(RIGHT_SOFT);
		waitForScreen(16);
		while (selected("itemMenu") != index) {
			press(DOWN);
		}
		press(KEY_5);
	}

	/** Chooses the selected line, answers yes on the confirmation screen, and waits for the list. */
	public void chooseYes(int confirm, int list) {
		press(KEY_5);
		waitForScreen(confirm);
		press(KEY_5);
		waitForScreen(list);
	}

	/** The selected index of the ItemGrid held in a GameCanvas field. */
	public int selected(String grid) {
		return ((Number) read(get(grid), "selectedIndex")).intValue();
	}

	/** Lines held in a String[] field, one string. */
	public String text(String name) {
		return String.join("", (String[]) get(name));
	}

	/** The MIDlet has ended: the emulator has gone on to its launcher. */
	public boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** The colour (0xRRGGBB) at x, y of the screen as the game paints it now. */
	public int pixel(int x, int y) {
		J2SEMutableImage screen = new J2SEMutableImage(176, 220);
		display().paint(screen.getGraphics());
		return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
	}

	/** A field of GameCanvas, static or not. */
	public Object get(String name) {
		return read(canvas, name);
	}

	public int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	public static Object read(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of GameCanvas (or a static one of another game class) by name. */
	public Object call(String type, String name, Object... args) throws Exception {
		Class<?> owner = Class.forName(type, true, midlet.getClass().getClassLoader());
		for (java.lang.reflect.Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(owner.isInstance(canvas) ? canvas : null, args);
			}
		}
		throw new NoSuchMethodException(type + "." + name);
	}

	/** A number field of the hero (AnimatedActor). */
	public int hero(String name) {
		return ((Number) read(get("hero"), name)).intValue();
	}

	public int screen() {
		return getInt("screenState");
	}

	public void waitForScreen(int state) {
		waitUntil("screen state " + state + " (it is " + screen() + ")", () -> screen() == state);
	}

	/** Walking, with the script runner idle, so that walking keys work. */
	public void waitForWalking() {
		waitUntil("walking, screen " + screen(), () -> screen() == 11 && getInt("currentState") == 5);
	}

	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
