/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.request;

/**
 * A request from a phone; the SMS port is where the reply goes.
 */
public abstract class FormsRequestDescription {
	
	private int smsPort;
	
	public int getSmsPort() {
		return this.smsPort;
	}
	
	public void setSmsPort(int smsPort) {
		this.smsPort = smsPort;
	}
}
