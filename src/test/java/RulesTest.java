/*
 * Calls GameCanvas and AnimatedActor methods by name through Phone.call, checking their rules
 * directly instead of through key presses. run, condition and value wrap executeCommand,
 * evaluateCondition and getStatValue. setScript puts a Vector of lines into the static
 * scriptBuffer and scriptIndex between setState(4) and setState(3); stepScript then runs the
 * script one line per call while the state stays 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules under the jobs: script variables and conditions, actor entries, inventory, levels. */
public class RulesTest {
	@Test
	public void scriptVariablesConditionsAndSkips() throws Exception {
		Phone phone = Phone.newGame();
		// Command 7 defines a variable only if it is new, so the second 7x,9 leaves x at 5.
		run(phone, "7x,5");
		run(phone, "7x,9");
		assertEquals("a defined variable keeps its value", 5, value(phone, "x"));
		// Command 8 with a trailing operator updates the value: 5+3=8, 8*2=16, 16-4=12, 12/3=4.
		// 8X,7 then sets x to 7, so names match regardless of case.
		String[][] steps = {{"8x,3,+", "8"}, {"8x,2,*", "16"}, {"8x,4,-", "12"}, {"8x,3,/", "4"}, {"8X,7", "7"}};
		for (String[] step : steps) {
			run(phone, step[0]);
			assertEquals(step[0], Integer.parseInt(step[1]), value(phone, "x"));
		}
		// 8 on an unknown name defines nothing, and findStatEntry still returns -1.
		run(phone, "8nothing,1");
		assertEquals(-1, phone.call("GameCanvas", "findStatEntry", "nothing"));
		// A condition is a name, one of <, =, > or !, and a number. With x at 7, x<8 and x=7 hold;
		// x>7 and x!7 do not.
		assertTrue(condition(phone, "x<8"));
		assertTrue(condition(phone, "x=7"));
		assertFalse(condition(phone, "x>7"));
		assertFalse(condition(phone, "x!7"));
		assertTrue("an unknown variable is 0", condition(phone, "nothing=0"));
		assertFalse("no operator", condition(phone, "x"));

		Vector<String> script = new Vector<>();
		// With x at 7, 9x>7 is false, so the runner skips to the line a. 8x,2,+ then makes x 9,
		// and 9x=9,end is true and jumps to end:, so 8x,100 never runs.
		for (String line : new String[] {"9x>7", "8x,1", "a", "8x,2,+", "9x=9,end", "8x,100", "end:"}) {
			script.addElement(line);
		}
		setScript(phone, script);
		// The loop has no limit and ends only when stepping leaves state 3.
		while (phone.getInt("currentState") == 3) {
			phone.call("GameCanvas", "stepScript");
		}
		assertEquals("the false 9 skipped to a, the true one jumped to the label", 9, value(phone, "x"));

		// R3,4 marks x 3, y 4. On a map 24 cells wide that is cell 4*24+3 = 99.
		run(phone, "R3,4");
		assertTrue("a path cell is y * width + x", (Boolean) phone.call("GameCanvas", "isPathCell", 4 * 24 + 3));
	}

	@Test
	public void actorEntriesFindEachKeyAtTheStartOfALine() throws Exception {
		Phone phone = Phone.start();
		// Actor text in the form PackTool writes: a byte order mark, then KEY=value lines, each
		// ending in \r.
		byte[] text = "\uFEFFNM=EVE\rHE=16\rE=7\rFR=1,2,3,4\rIA=False\r".getBytes("UTF-8");
		String entry = (String) phone.call("GameCanvas", "decodeUtf8", text, 0, text.length);
		assertEquals("the mark dropped, nothing added", "NM=EVE\rHE=16\rE=7\rFR=1,2,3,4\rIA=False\r", entry);
		// E has to be matched as its own key at the start of a line, not inside NM=EVE or HE=16.
		assertEquals(7, phone.call("AnimatedActor", "readIntValue", entry, "E", 10));
		assertEquals(16, phone.call("AnimatedActor", "readIntValue", entry, "HE", 24));
		assertEquals("missing: the default", 24, phone.call("AnimatedActor", "readIntValue", entry, "WI", 24));
		assertEquals(false, phone.call("AnimatedActor", "readBoolValue", entry, "IA", true));
		assertEquals(true, phone.call("AnimatedActor", "readBoolValue", entry, "TP", true));
		assertEquals("EVE", phone.call("AnimatedActor", "readStringValue", entry, "NM", "X"));
		// A missing string key with a blank default gives null rather than the blank.
		assertNull("missing with a blank default", phone.call("AnimatedActor", "readStringValue", entry, "SF", ""));
		// Fields are counted from 1, so field 3 of 1,2,3,4, is "3".
		assertEquals("3", phone.call("GameCanvas", "getField", "1,2,3,4,", 3, ","));
	}

	@Test
	public void inventoryHoldsThirtyAndASpellIsLearntOnce() throws Exception {
		Phone phone = Phone.newGame();
		// After 31 adds the inventory holds 30, so it caps there. With false nothing is charged,
		// and money stays 100.
		for (int i = 0; i < 31; i++) {
			phone.call("GameCanvas", "addPotion", 1, false);
		}
		assertEquals(30, ((Vector<?>) phone.get("inventory")).size());
		assertEquals("no charge outside the shop", 100, phone.hero("money"));
		// Learning spell 2 twice still leaves spellCount at 1.
		phone.call("GameCanvas", "learnSpell", (byte) 2, false);
		phone.call("GameCanvas", "learnSpell", (byte) 2, false);
		assertEquals(1, phone.getInt("spellCount"));
	}

	@Test
	public void experienceNeededAndLevelUps() throws Exception {
		Phone phone = Phone.newGame();
		// At level 1 expNeeded is 100. levelUp raises max hit points by 30% (100*130/100 = 130)
		// and refills them, and the next need is 100*(180-6)/100 = 174.
		assertEquals(100, phone.call("GameCanvas", "expNeeded"));
		phone.call("GameCanvas", "levelUp");
		assertEquals(2, phone.hero("level"));
		assertEquals(100 * 130 / 100, phone.hero("maxHitPoints"));
		assertEquals(phone.hero("maxHitPoints"), phone.hero("hitPoints"));
		assertEquals(100 * (180 - 6) / 100, phone.call("GameCanvas", "expNeeded"));
		Object hero = phone.get("hero");
		java.lang.reflect.Field level = hero.getClass().getDeclaredField("level");
		level.setAccessible(true);
		// Sets the level to 25 by reflection. levelUp then leaves it at 25, and expNeeded gives
		// 9999999.
		level.setInt(hero, 25);
		phone.call("GameCanvas", "levelUp");
		assertEquals("25 is the last level", 25, phone.hero("level"));
		assertEquals(9999999, phone.call("GameCanvas", "expNeeded"));
	}

	static void run(Phone phone, String line) throws Exception {
		phone.call("GameCanvas", "executeCommand", line);
	}

	static boolean condition(Phone phone, String text) throws Exception {
		return (Boolean) phone.call("GameCanvas", "evaluateCondition", text);
	}

	static int value(Phone phone, String name) throws Exception {
		// invoke boxes the int that getStatValue returns, hence the cast to Integer.
		return (Integer) phone.call("GameCanvas", "getStatValue", name);
	}

	/** Hands the script runner a script, as loadScript does, while the game waits for keys. */
	static void setScript(Phone phone, Vector<String> lines) throws Exception {
		java.lang.reflect.Field buffer = phone.canvas.getClass().getDeclaredField("scriptBuffer");
		buffer.setAccessible(true);
		java.lang.reflect.Field index = phone.canvas.getClass().getDeclaredField("scriptIndex");
		index.setAccessible(true);
		// setState(4) comes first, so nothing steps the script while the static fields change;
		// setState(3) then hands the script to stepScript.
		phone.call("GameCanvas", "setState", 4);
		buffer.set(null, lines);
		index.setInt(null, 0);
		phone.call("GameCanvas", "setState", 3);
	}
}
