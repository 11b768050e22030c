/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.data.domain;

/**
 * An SMS: an incoming one holds its text, an outgoing binary one its bytes.
 */
public class Message {
	
	private final String textContent;
	private final byte[] binaryContent;
	
	private Message(String textContent, byte[] binaryContent) {
		this.textContent = textContent;
		this.binaryContent = binaryContent;
	}
	
	public static Message createIncomingMessage(String textContent) {
		return new Message(textContent, null);
	}
	
	/**
	 * Keeps only the content; the host's Message also stores the date, the numbers and the port.
	 */
	public static Message createBinaryOutgoingMessage(long dateSent, String senderMsisdn, String recipientMsisdn, int recipientPort, byte[] content) {
		return new Message(null, content);
	}
	
	public String getTextContent() {
		return this.textContent;
	}
	
	public byte[] getBinaryContent() {
		return this.binaryContent;
	}
}
