/*
 * Checks saving and loading through the save menu, which is status item 4 and opens screen 18 with
 * its list in battleMenu. The main test saves at a known place, then changes the inventory and
 * position. assertSaved then checks that loading from the save menu and from the main menu's
 * second item both bring the saved state back. The others check the message when there is no save,
 * and the cancel answer of the exit form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SaveTest {
	static final String NO_SAVE = "\u6e38\u620f\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u6570\u636e\uff01";

	@Test
	public void aSavedGameLoadsFromTheSaveMenuAndFromTheMainMenu() throws Exception {
		Phone phone = Phone.newGame();
		phone.talk();
		// Steps to row 3 and then column 6 (48 and 96 pixels), so the saved place differs from the
		// start.
		phone.stepUntil(Phone.UP, "the corridor", () -> phone.hero("posY") <= 3 * 16);
		phone.stepUntil(Phone.RIGHT, "a few steps", () -> phone.hero("posX") >= 6 * 16);
		int x = phone.hero("posX"), y = phone.hero("posY"), offset = phone.getInt("mapOffsetX");
		saveMenu(phone, 0);
		phone.waitForScreen(14);
		phone.waitForWalking();

		// Uses the only item and walks right, so the inventory, position and map scroll all differ
		// from the save.
		phone.statusMenu(1);
		phone.waitForScreen(24);
		phone.press(Phone.KEY_5);
		phone.press(Phone.KEY_5);
		assertEquals(0, ((Vector<?>) phone.get("inventory")).size());
		phone.press(Phone.RIGHT_SOFT);
		phone.walk(Phone.RIGHT);
		assertTrue(phone.getInt("mapOffsetX") < offset);

		saveMenu(phone, 1);
		phone.waitForWalking();
		assertSaved(phone, x, y, offset);

		// Item 2 leads to screen 101. Main menu item 1, one DOWN from the first item, loads the
		// save.
		saveMenu(phone, 2);
		phone.toMainMenu();
		phone.press(Phone.DOWN);
		phone.press(Phone.KEY_5);
		phone.waitForWalking();
		assertSaved(phone, x, y, offset);
	}

	@Test
	public void withNoSaveLoadingSaysSo() throws Exception {
		Phone phone = Phone.newGame();
		saveMenu(phone, 1);
		// With no save, loading shows this message and stays on the save menu, screen 18.
		assertEquals(NO_SAVE, phone.text("messageLines"));
		assertEquals(18, phone.screen());
	}

	@Test
	public void saveAndQuitShowsTheExitFormWhoseCancelEndsTheMidlet() throws Exception {
		Phone phone = Phone.newGame();
		saveMenu(phone, 3);
		Phone.waitUntil("the exit form", () -> phone.current() instanceof Form);
		// The form's cancelCommand ends the MIDlet.
		phone.display().commandAction((Command) phone.get("cancelCommand"), phone.current());
		Phone.waitUntil("the MIDlet ends", phone::ended);
	}

	static void saveMenu(Phone phone, int item) {
		phone.statusMenu(4);
		phone.waitForScreen(18);
		while (phone.selected("battleMenu") != item) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.KEY_5);
	}

	/**
	 * These values hold the state after talk() and the steps taken before the save: map, position,
	 * scroll, money, one item, equipment and spell, the first variable at 1, and three actors.
	 */
	static void assertSaved(Phone phone, int x, int y, int offset) {
		assertEquals("/m1.pak", phone.get("playerName"));
		assertEquals(x, phone.hero("posX"));
		assertEquals(y, phone.hero("posY"));
		assertEquals(offset, phone.getInt("mapOffsetX"));
		assertEquals(600, phone.hero("money"));
		assertEquals(1, ((Vector<?>) phone.get("inventory")).size());
		assertEquals(1, phone.getInt("equipCount"));
		assertEquals(1, phone.getInt("spellCount"));
		assertEquals(1, ((Number) Phone.read(((Vector<?>) phone.get("statEntries")).elementAt(0), "value")).intValue());
		assertEquals(3, ((Vector<?>) phone.get("actors")).size());
	}
}
