/*
 * Opens each status menu item after talk(), checking stats, items, equipment, spells and the save
 * menu screen. It also checks that a list of five items is placed with its top on the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StatusMenuTest {
	@Test
	public void statsItemsEquipmentSpellsAndSystem() throws Exception {
		Phone phone = Phone.newGame();
		phone.talk();

		phone.statusMenu(0);
		phone.waitForScreen(17);
		String[] stats = (String[]) Phone.read(phone.get("statMenu"), "items");
		// The second stat line ends in 600, the money after talk().
		assertTrue(stats[1], stats[1].endsWith("600"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(11);

		phone.statusMenu(1);
		phone.waitForScreen(24);
		phone.chooseYes(23, 24);
		assertEquals(0, ((Vector<?>) phone.get("inventory")).size());
		phone.press(Phone.RIGHT_SOFT);

		phone.statusMenu(2);
		phone.waitForScreen(30);
		phone.chooseYes(23, 30);
		// Equipping raises attack to 150. Choosing the same weapon again is refused at once, with
		// no confirmation screen and no change to attack.
		assertEquals(150, phone.hero("attack"));
		assertEquals(0, phone.getInt("weaponSlot"));
		phone.press(Phone.KEY_5);
		assertEquals("in use: no confirmation", 30, phone.screen());
		assertEquals(ShopTest.IN_USE, phone.text("messageLines"));
		assertEquals(150, phone.hero("attack"));
		phone.press(Phone.RIGHT_SOFT);

		phone.statusMenu(3);
		phone.waitForScreen(28);
		assertEquals(1, ((String[]) Phone.read(phone.get("potionMenu"), "items")).length);
		phone.press(Phone.RIGHT_SOFT);

		phone.statusMenu(4);
		phone.waitForScreen(18);
	}

	@Test
	public void aTitledListOfFiveStaysOnScreen() throws Exception {
		Phone phone = Phone.newGame();
		// Five free potions of type 0 give useItemMenu five lines, and its y must still be at
		// least 1.
		for (int i = 0; i < 5; i++) {
			phone.call("GameCanvas", "addPotion", 0, false);
		}
		phone.statusMenu(1);
		phone.waitForScreen(24);
		assertTrue("its top is on the screen", ((Number) Phone.read(phone.get("useItemMenu"), "y")).intValue() >= 1);
	}
}
