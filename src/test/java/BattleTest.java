/*
 * Plays battles against the slime with key presses in the emulator and checks the results in
 * GameCanvas fields read by reflection. Both tests start a new game and use fight, which walks
 * into the battle and returns the enemy actor. waitForTurn and choose then pace the menu so each
 * key lands while the hero menu is visible and no round is running. One test uses the menu items
 * in turn (attack, spell, item, flee) and then wins; the other flees until the hero loses, once
 * for each answer of the form that follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class BattleTest {
	/**
	 * The messageLines text expected when a spell costs more MP than the hero has; Phone.text
	 * joins the lines before the compare.
	 */
	static final String NO_MP = "\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u9b54\u6cd5\uff01";
	static final String FLEE_FAILED = "\u64a4\u9000\u5931\u8d25\uff01";

	@Test
	public void attackSpellItemAndFleeThenAWin() throws Exception {
		Phone phone = Phone.newGame();
		phone.talk();
		Object enemy = fight(phone);
		// Reads one pixel of a freshly painted 176x220 frame, so this depends on where the battle
		// draws the hero and on its art.
		assertEquals("the hero stands on the right, facing left", 0x1446d2, phone.pixel(138, 108));

		phone.press(Phone.KEY_5);
		waitForTurn(phone);
		// Kept so the spell's damage can be checked as an exact drop of 50 from this value.
		int enemyHp = hitPoints(enemy);
		assertTrue("attack hits", enemyHp < 120);
		assertTrue("the enemy strikes back", phone.hero("hitPoints") < 100);

		// Item 1 opens screen 32, where KEY_5 casts the first spell: MP falls to 5 and the enemy
		// loses 50.
		choose(phone, 1);
		phone.waitForScreen(32);
		phone.press(Phone.KEY_5);
		waitForTurn(phone);
		assertEquals(5, phone.hero("magicPoints"));
		assertEquals(enemyHp - 50, hitPoints(enemy));

		// With 5 MP left the cast fails: the screen stays at 32 and MP is unchanged. RIGHT_SOFT
		// then backs out to the battle menu at 19.
		choose(phone, 1);
		phone.waitForScreen(32);
		phone.press(Phone.KEY_5);
		assertEquals("too little MP", 32, phone.screen());
		assertEquals(NO_MP, phone.text("messageLines"));
		assertEquals(5, phone.hero("magicPoints"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(19);

		// Item 2 goes through screens 25 and 26. The second KEY_5 uses the only inventory item,
		// which brings hit points back to 100 and empties the inventory.
		choose(phone, 2);
		phone.waitForScreen(25);
		phone.press(Phone.KEY_5);
		phone.waitForScreen(26);
		phone.press(Phone.KEY_5);
		assertEquals(100, phone.hero("hitPoints"));
		assertEquals(0, ((Vector<?>) phone.get("inventory")).size());
		waitForTurn(phone);

		// Kept so the failed flee can be checked by the enemy's strike lowering hit points below
		// this.
		int heroHp = phone.hero("hitPoints");
		choose(phone, 3);
		assertEquals(FLEE_FAILED, phone.text("messageLines"));
		waitForTurn(phone);
		assertTrue("fleeing fails and the enemy strikes", phone.hero("hitPoints") < heroHp);

		// One more attack ends the fight. After the screen 14 message the hero is level 2, and
		// actors has two entries, so the slime's index 2 is gone.
		choose(phone, 0);
		phone.waitForScreen(14);
		assertEquals("The slime is gone", phone.text("messageText"));
		phone.waitForWalking();
		assertEquals(2, phone.hero("level"));
		assertTrue(phone.hero("experience") >= 120);
		assertEquals(2, ((Vector<?>) phone.get("actors")).size());
	}

	@Test
	public void aLossShowsTheReviveAndRankFormWhoseAnswersUnpaidReturnToTheTitle() throws Exception {
		Phone phone = Phone.newGame();
		// Loses twice, answering the form with backCommand and then confirmCommand. Both answers
		// must lead to the title (101) and then a fresh game from the main menu.
		for (String answer : new String[] {"backCommand", "confirmCommand"}) {
			fight(phone);
			// Chooses flee each time the menu takes keys, so the enemy's attacks bring hit points
			// to 0 and the game shows a Form.
			while (!(phone.current() instanceof Form)) {
				Object menu = phone.get("heroMenu");
				if (phone.screen() == 19 && menu != null && (Boolean) Phone.read(menu, "visible")) {
					choose(phone, 3);
				}
				Phone.pause(100);
			}
			assertEquals(0, phone.hero("hitPoints"));
			assertEquals("/end.s", phone.get("loadedScriptName"));
			// Fires the command straight on the display, as a soft key on the form would.
			phone.display().commandAction((Command) phone.get(answer), phone.current());
			Phone.waitUntil("the game on screen", () -> phone.current() == phone.canvas);
			phone.waitForScreen(101);
			phone.toMainMenu();
			phone.press(Phone.KEY_5);
			phone.waitForWalking();
		}
	}

	/** Walks from the start to the slime and waits for the battle's menu; returns the slime. */
	static Object fight(Phone phone) {
		// Steps right until column 7 (x 112, at 16 pixels a cell) or until a battle starts on the
		// way. If no battle started, it walks down into the slime.
		phone.stepUntil(Phone.RIGHT, "the slime's column", () -> phone.hero("posX") >= 7 * 16 || phone.screen() == 19);
		if (phone.screen() != 19) {
			phone.walk(Phone.DOWN);
		}
		phone.waitForScreen(19);
		waitForTurn(phone);
		// The slime sits at index 2 of actors on this map; assertNotNull catches an empty slot.
		Object enemy = ((Vector<?>) phone.get("actors")).elementAt(2);
		assertNotNull(enemy);
		return enemy;
	}

	/** Waits until the battle menu takes keys again. */
	static void waitForTurn(Phone phone) {
		// Also returns once the battle screen has ended or the menu is gone, so callers are not
		// stuck after a win or loss. The visibility check alone would let a key land in the middle
		// of a round.
		Phone.waitUntil("the hero's turn", () -> phone.screen() != 19 || phone.get("heroMenu") == null
				|| (Boolean) Phone.read(phone.get("heroMenu"), "visible") && !(Boolean) phone.get("battleRunning"));
	}

	/** Moves the battle menu to an item and chooses it. */
	static void choose(Phone phone, int item) {
		// Presses only RIGHT, with no timeout. Reaching an item left of the selection, as
		// choose(phone, 0) after flee does, relies on the menu wrapping.
		while (phone.selected("heroMenu") != item) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.KEY_5);
	}

	/**
	 * Reads hitPoints as a Number, so any integral field type works.
	 */
	static int hitPoints(Object actor) {
		return ((Number) Phone.read(actor, "hitPoints")).intValue();
	}
}
