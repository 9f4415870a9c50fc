/*
 * Drives a new game through a conversation: the hero walks down and key 5 opens the dialogue on
 * screen 12 and pages through it, then checks the money, spell, inventory item and equipment it
 * grants. Talking a second time must show different text and grant nothing more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class TalkTest {
	@Test
	public void talkingPagesTheDialogueGivesGiftsAndBranchesTheSecondTime() throws Exception {
		Phone phone = Phone.newGame();
		phone.walk(Phone.DOWN);
		phone.press(Phone.KEY_5);
		phone.waitForScreen(12);
		assertEquals("elder", phone.get("helpTitle"));
		assertTrue(phone.text("helpLines").startsWith("Welcome"));
		phone.press(Phone.KEY_5);
		// The second press leaves screen 12 up because the dialogue still has a page; only the
		// third press closes it and returns to walking.
		assertEquals("one page left", 12, phone.screen());
		phone.press(Phone.KEY_5);
		phone.waitForWalking();
		assertEquals(600, phone.hero("money"));
		assertEquals(1, phone.getInt("spellCount"));
		assertEquals(0, ((byte[]) phone.get("spellIds"))[0]);
		assertEquals("0", ((Vector<?>) phone.get("inventory")).elementAt(0));
		assertEquals(1, phone.getInt("equipCount"));
		assertEquals(0, ((byte[]) phone.get("equipIds"))[0]);

		// The same talk again must branch to the second text: money stays at 600 and the inventory
		// keeps its single item, so the gifts come only once.
		phone.press(Phone.KEY_5);
		phone.waitForScreen(12);
		assertTrue(phone.text("helpLines").startsWith("Go well"));
		phone.press(Phone.KEY_5);
		phone.waitForWalking();
		assertEquals(600, phone.hero("money"));
		assertEquals(1, ((Vector<?>) phone.get("inventory")).size());
	}
}
