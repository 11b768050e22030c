/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.data;

public class FormHandlingException extends RuntimeException {
	
	public FormHandlingException(String message) {
		super(message);
	}
	
	public FormHandlingException(Throwable cause) {
		super(cause);
	}
	
	public FormHandlingException(String message, Throwable cause) {
		super(message, cause);
	}
}
