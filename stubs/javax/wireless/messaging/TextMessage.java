// Stand-in for the Wireless Messaging API (JSR 120) type that a phone supplies; no registry
// serves it. Only the member GameCanvas.sendSms calls. It goes on the emulator's class path,
// not into the MIDlet jar.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	public void setPayloadText(String data);
}
