/*
 * Drives the title screen and main menu of a freshly started MIDlet, and reads resource packs from
 * the jar and from record stores. Each test calls Phone.start, which ends the previous MIDlet's
 * loop and waits for screen 100; toMainMenu then goes through 101 to the menu at 104. Two tests
 * reach ResourcePack through the MIDlet's class loader, because it is separate from the test's
 * own, and use target/classes/co.pak as the pack bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void titleThenPressAKeyThenMainMenuAndTheSoundRecord() throws Exception {
		Phone phone = Phone.start();
		assertEquals(100, phone.screen());
		// Right after start, the record store ST exists and its record 1 holds the two bytes 1, 1.
		assertArrayEquals(new byte[] {1, 1}, RecordStore.openRecordStore("ST", false).getRecord(1));
		phone.toMainMenu();
		assertEquals(5, ((String[]) Phone.read(phone.get("menuWidget"), "items")).length);
	}

	@Test
	public void helpAndAboutOpenScrollAndReturn() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		// Items 2 and 3 each open screen 102, with the text held in helpMenu. Each pass waits for
		// the text to scroll, then KEY_5 returns to the menu at 104.
		for (int item = 2; item <= 3; item++) {
			while (phone.selected("menuWidget") != item) {
				phone.press(Phone.DOWN);
			}
			phone.press(Phone.KEY_5);
			phone.waitForScreen(102);
			Object text = phone.get("helpMenu");
			// Either more than 3 ticks or a row past 0 counts as scrolling.
			Phone.waitUntil("the text scrolls", () -> ((Number) Phone.read(text, "scrollTicks")).intValue() > 3
					|| ((Number) Phone.read(text, "scrollRow")).intValue() > 0);
			phone.press(Phone.KEY_5);
			phone.waitForScreen(104);
		}
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		// Pressing UP from the first item reaches item 4, the last of five, only if the menu
		// wraps. The wait then sees the emulator move past this MIDlet.
		while (phone.selected("menuWidget") != 4) {
			phone.press(Phone.UP);
		}
		phone.press(Phone.KEY_5);
		Phone.waitUntil("the MIDlet ends", phone::ended);
		assertFalse((Boolean) phone.get("runLoopFlag"));
	}

	/** A pack missing from the jar is read from its store; star deletes the stores PAK names. */
	@Test
	public void starDeletesTheStoresThatPakNames() throws Exception {
		Phone phone = Phone.start();
		phone.toMainMenu();
		// The pack is copied into a store named xxpak. That name is then written to PAK with
		// writeUTF (a 2-byte length, then the name), the form the star key reads.
		byte[] pack = Files.readAllBytes(Paths.get("target/classes/co.pak"));
		RecordStore store = RecordStore.openRecordStore("xxpak", true);
		store.addRecord(pack, 0, pack.length);
		store.closeRecordStore();
		ByteArrayOutputStream name = new ByteArrayOutputStream();
		new DataOutputStream(name).writeUTF("xxpak");
		RecordStore pak = RecordStore.openRecordStore("PAK", true);
		pak.addRecord(name.toByteArray(), 0, name.size());
		pak.closeRecordStore();
		// /xx.pak is not in the jar, so its /var.s has to come from the xxpak store.
		assertTrue(openPack(phone, "/xx.pak").contains("7talk,0"));

		// STAR deletes the stores named in PAK and leaves the main menu on screen.
		phone.press(Phone.STAR);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("xxpak"));
		assertEquals(104, phone.screen());
	}

	/** A pack is read whole from a stream that gives a part at a time; a missing entry is null. */
	@Test
	public void packsReadWholeFromAStreamThatGivesPartsAndAMissingNameIsNull() throws Exception {
		Phone phone = Phone.start();
		byte[] bytes = Files.readAllBytes(Paths.get("target/classes/co.pak"));
		Class<?> type = Class.forName("ResourcePack", true, phone.midlet.getClass().getClassLoader());
		Object pack = type.getConstructor().newInstance();
		// The stream gives at most 1000 bytes per read, so load has to keep reading until the
		// whole pack is in; a single read would leave it short.
		type.getMethod("load", InputStream.class).invoke(pack, new ByteArrayInputStream(bytes) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1000));
			}
		});
		assertEquals(Boolean.TRUE, Phone.read(pack, "loaded"));
		assertTrue(((String) type.getMethod("getStringByName", String.class).invoke(pack, "/var.s")).contains("7talk,0"));
		assertNull(type.getMethod("getStringByName", String.class).invoke(pack, "/none.s"));
		// The bytes 00 00 9c 40 are 40000 big-endian (0x9c * 256 + 0x40), above what a short
		// holds, so this checks that bytesToInt keeps the full int.
		assertEquals("a size past 32767", 40000, phone.call("GameCanvas", "bytesToInt", (Object) new byte[] {0, 0, (byte) 0x9c, 0x40}));
	}

	/** Opens a pack as the game does, through the MIDlet's own ResourcePack, and reads /var.s. */
	static String openPack(Phone phone, String path) throws Exception {
		Class<?> type = Class.forName("ResourcePack", true, phone.midlet.getClass().getClassLoader());
		// Uses the String constructor, which opens a pack by path the way the game does.
		Object pack = type.getConstructor(String.class).newInstance(path);
		return (String) type.getMethod("getStringByName", String.class).invoke(pack, "/var.s");
	}
}
