/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.response;

import java.util.Collection;

import net.frontlinesms.plugins.forms.data.domain.Form;

/**
 * The forms to send to a phone that asked for new ones.
 */
public class NewFormsResponse implements FormsResponseDescription {
	
	private final Collection<Form> newForms;
	
	public NewFormsResponse(Collection<Form> newForms) {
		this.newForms = newForms;
	}
	
	public Collection<Form> getNewForms() {
		return this.newForms;
	}
}
