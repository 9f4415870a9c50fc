/*
 * Buys and sells in the item and equipment shops and checks money, list sizes and messages.
 * Walking left from the start reaches the item shop at screen 20. After talk() and equipping the
 * first weapon, the hero walks to the equipment shop at 33. chooseYes confirms on screen 23 and
 * returns to the list.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ShopTest {
	static final String NO_GOLD = "\u91d1\u94b1\u4e0d\u8db3\uff01";
	static final String IN_USE = "\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff01";

	@Test
	public void itemShopBuysWithEnoughGoldAndSellsForHalf() throws Exception {
		Phone phone = Phone.newGame();
		phone.walk(Phone.LEFT);
		phone.waitForScreen(20);
		phone.press(Phone.KEY_5);
		phone.waitForScreen(21);
		// The first item costs 30, so money goes from 100 to 70.
		phone.chooseYes(23, 21);
		assertEquals(70, phone.hero("money"));
		assertEquals(1, ((Vector<?>) phone.get("inventory")).size());

		// Item 4 costs more than the 70 left, so the message shows and the money and inventory
		// stay the same.
		while (phone.selected("moneyMenu") != 4) {
			phone.press(Phone.DOWN);
		}
		phone.chooseYes(23, 21);
		assertEquals(NO_GOLD, phone.text("messageLines"));
		assertEquals(70, phone.hero("money"));
		assertEquals(1, ((Vector<?>) phone.get("inventory")).size());

		// Selling the item gives back 15, half of its 30, so money goes from 70 to 85.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(20);
		phone.press(Phone.DOWN);
		phone.press(Phone.KEY_5);
		phone.waitForScreen(22);
		phone.chooseYes(23, 22);
		assertEquals(85, phone.hero("money"));
		assertEquals(0, ((Vector<?>) phone.get("inventory")).size());
	}

	@Test
	public void equipmentShopBuysWithEnoughGoldAndSellsForHalfButNotWhatIsInUse() throws Exception {
		Phone phone = Phone.newGame();
		phone.talk();
		phone.statusMenu(2);
		phone.waitForScreen(30);
		// Equips the weapon through status item 2 so that slot 0 is in use before the shop.
		phone.chooseYes(23, 30);
		assertEquals(0, phone.getInt("weaponSlot"));
		phone.press(Phone.RIGHT_SOFT);
		phone.stepUntil(Phone.RIGHT, "the shop's column", () -> phone.hero("posX") >= 5 * 16);
		phone.walk(Phone.UP);
		phone.waitForScreen(33);

		phone.press(Phone.KEY_5);
		phone.waitForScreen(34);
		assertEquals(3, ((String[]) Phone.read(phone.get("buyEquipMenu"), "items")).length);
		// Money goes from 600 after talk() to 100, so the first weapon costs 500 and a second one
		// cannot be paid for.
		phone.chooseYes(23, 34);
		assertEquals(100, phone.hero("money"));
		assertEquals(2, phone.getInt("equipCount"));
		phone.chooseYes(23, 34);
		assertEquals(NO_GOLD, phone.text("messageLines"));
		assertEquals(100, phone.hero("money"));
		assertEquals(2, phone.getInt("equipCount"));

		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(33);
		phone.press(Phone.DOWN);
		phone.press(Phone.KEY_5);
		phone.waitForScreen(35);
		// The first line, the equipped weapon, is refused with IN_USE. The next line sells for
		// 250, half of 500, so money reaches 350 and slot 0 stays.
		phone.chooseYes(23, 35);
		assertEquals(IN_USE, phone.text("messageLines"));
		assertEquals(2, phone.getInt("equipCount"));
		phone.press(Phone.DOWN);
		phone.chooseYes(23, 35);
		assertEquals(350, phone.hero("money"));
		assertEquals(1, phone.getInt("equipCount"));
		assertEquals(0, phone.getInt("weaponSlot"));
	}
}
