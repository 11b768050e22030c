/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.request;

import java.util.Collection;

/**
 * A phone asks for the forms it does not have yet.
 */
public class NewFormRequest extends FormsRequestDescription {
	
	private final Collection<Integer> knownFormMobileIds;
	
	public NewFormRequest(Collection<Integer> knownFormMobileIds) {
		this.knownFormMobileIds = knownFormMobileIds;
	}
	
	public Collection<Integer> getKnownFormMobileIds() {
		return this.knownFormMobileIds;
	}
}
