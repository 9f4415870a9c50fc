// Stand-in for the Wireless Messaging API (JSR 120) type that a phone supplies; no registry
// serves it. Only the members GameCanvas.sendSms calls (close comes from Connection). It goes
// on the emulator's class path, not into the MIDlet jar. No sms:// protocol is registered, so
// Connector.open fails and the purchase answers unpaid.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	public Message newMessage(String type);

	public void send(Message message) throws IOException;
}
