/*
 * Checks how a new game plays: what loading sets up, key movement with map scrolling and a wall
 * stop, a cell event script, gold entry by star presses then key 0, the mission script on key 1,
 * and the save menu (screen 18) on returning to the game while walking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class WalkTest {
	@Test
	public void newGameLoadsTheHeroTheScriptsAndTheMap() throws Exception {
		Phone phone = Phone.newGame();
		assertEquals("hero", Phone.read(phone.get("hero"), "name"));
		assertEquals(100, phone.hero("money"));
		Vector<?> variables = (Vector<?>) phone.get("statEntries");
		assertEquals("talk", Phone.read(variables.elementAt(0), "name"));
		assertEquals("/m1.pak", phone.get("playerName"));
		assertEquals(24, phone.getInt("mapTilesWide"));
		assertEquals(3, ((Vector<?>) phone.get("actors")).size());
		// The hero starts at tile (3, 3), and positions are in pixels at 16 per tile, so 3 * 16 =
		// 48 on both axes.
		assertEquals(3 * 16, phone.hero("posX"));
		assertEquals(3 * 16, phone.hero("posY"));
	}

	@Test
	public void keysMoveTheHeroTheMapScrollsAndAWallStopsHim() throws Exception {
		Phone phone = Phone.newGame();
		phone.press(Phone.RIGHT);
		assertTrue(phone.hero("posX") > 48);
		assertEquals(0, phone.getInt("mapOffsetX"));
		phone.walk(Phone.RIGHT);
		assertEquals(22 * 16, phone.hero("posX"));
		// The hero stops at tile 22 (22 * 16 = 352). With a 24-tile map (384 pixels) and 176
		// pixels in view, the scroll clamps at 176 - 384 = -208.
		assertEquals(176 - 24 * 16, phone.getInt("mapOffsetX"));
		phone.walk(Phone.LEFT);
		assertEquals(0, phone.getInt("mapOffsetX"));
	}

	@Test
	public void aCellEventRunsItsScript() throws Exception {
		Phone phone = Phone.newGame();
		phone.walk(Phone.UP);
		phone.waitForScreen(14);
		assertEquals("A quiet room", phone.text("messageText"));
		// Walking up from y 48 ended at y 16, where the event cell started its script.
		assertEquals(16, phone.hero("posY"));
		phone.waitForWalking();
	}

	@Test
	public void starsThenZeroAddGoldAndOneRunsTheMissionScript() throws Exception {
		Phone phone = Phone.newGame();
		phone.press(Phone.KEY_1);
		phone.press(Phone.KEY_0);
		// Key 1 then key 0 opens screen 11 and leaves money at 100.
		assertEquals(11, phone.screen());
		assertEquals(100, phone.hero("money"));
		for (int i = 0; i < 4; i++) {
			phone.press(Phone.STAR);
		}
		// Four presses and then a one-second hold of star come before key 0, which must then raise
		// the gold above 100 in a multiple of 5.
		phone.hold(Phone.STAR);
		Phone.pause(1000);
		phone.release(Phone.STAR);
		phone.press(Phone.KEY_0);
		int gold = phone.hero("money");
		assertTrue("gold " + gold, gold > 100 && gold % 5 == 0);
		phone.waitForWalking();
		phone.press(Phone.KEY_1);
		phone.waitForScreen(14);
		assertEquals("Mission", phone.text("messageText"));
	}

	@Test
	public void comingBackWhileWalkingOpensTheSaveMenu() throws Exception {
		Phone phone = Phone.newGame();
		Display display = phone.display().getDisplay();
		Displayable game = phone.current();
		// Showing another Form and then the game again stands for an interruption such as a call.
		display.setCurrent(new Form("call"));
		Phone.pause(300);
		display.setCurrent(game);
		phone.waitForScreen(18);
	}
}
