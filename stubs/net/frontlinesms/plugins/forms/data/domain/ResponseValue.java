/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.data.domain;

/**
 * One submitted value of a form field, as text.
 */
public class ResponseValue {
	
	private final String value;
	
	public ResponseValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return this.value;
	}
}
