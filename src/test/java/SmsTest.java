/*
 * Checks the SMS shop, opened with the left soft key onto screen 40, with its potion and weapon
 * lists on screens 38 and 39. Under the emulator's own sms handler, choosing an offer leaves the
 * list, inventory, equipment and money as they were. The second test registers proxies as the sms
 * handler, connection and message, so the send completes and the game gives six items.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

public class SmsTest {
	@Test
	public void itemsAndEquipmentAreOfferedAndAnUnpaidAnswerGivesNothing() throws Exception {
		Phone phone = Phone.newGame();
		phone.press(Phone.LEFT_SOFT);
		phone.waitForScreen(40);
		phone.press(Phone.KEY_5);
		phone.waitForScreen(38);
		assertEquals(5, ((String[]) Phone.read(phone.get("shopPotionMenu"), "items")).length);
		phone.press(Phone.KEY_5);
		assertEquals(38, phone.screen());
		assertEquals(0, ((Vector<?>) phone.get("inventory")).size());
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(11);

		phone.press(Phone.LEFT_SOFT);
		phone.waitForScreen(40);
		phone.press(Phone.DOWN);
		phone.press(Phone.KEY_5);
		phone.waitForScreen(39);
		assertEquals(10, ((String[]) Phone.read(phone.get("shopWeaponMenu"), "items")).length);
		phone.press(Phone.KEY_5);
		assertEquals(39, phone.screen());
		assertEquals(0, phone.getInt("equipCount"));
		assertEquals(100, phone.hero("money"));
	}

	/** This test's own sms:// handler answers paid: the purchase gives its items. */
	@Test
	public void aPaidAnswerGivesTheItems() throws Exception {
		// Each proxy records each call's name and any String first argument in calls, so the
		// assertion sees the game's SMS calls in order.
		Vector<String> calls = new Vector<>();
		Object message = record(TextMessage.class, calls, null);
		// The handler's calls answer the connection proxy, and the connection's calls answer the
		// message proxy; the message's calls answer null.
		Object handler = record(ConnectorDelegate.class, calls, record(MessageConnection.class, calls, message));
		ImplFactory.registerGCF("sms", handler);
		try {
			Phone phone = Phone.newGame();
			phone.press(Phone.LEFT_SOFT);
			phone.press(Phone.KEY_5);
			phone.waitForScreen(38);
			phone.press(Phone.KEY_5);
			phone.waitForScreen(14);
			assertEquals(6, ((Vector<?>) phone.get("inventory")).size());
			assertEquals("[open sms://900000, newMessage text, setAddress sms://900000, setPayloadText SMS_SERVICE_CODE, send, close]",
					calls.toString());
		} finally {
			// Runs in finally so later tests get the sms scheme back even after a failed
			// assertion.
			ImplFactory.unregistedGCF("sms", handler);
		}
	}

	/** An object of the type that notes each call in calls and answers it with answer. */
	static Object record(Class<?> type, Vector<String> calls, Object answer) {
		return Proxy.newProxyInstance(SmsTest.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			// Object methods are answered here and not recorded: equals by identity, hashCode by
			// identity hash, and toString by the type's name.
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? self == args[0]
						: method.getName().equals("hashCode") ? (Object) System.identityHashCode(self) : type.getName();
			}
			// args is null for calls with no arguments, so that check comes before args[0].
			calls.addElement(method.getName() + (args != null && args[0] instanceof String ? " " + args[0] : ""));
			return answer;
		});
	}
}
