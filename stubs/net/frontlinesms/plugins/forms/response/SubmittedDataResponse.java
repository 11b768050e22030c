/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.response;

import java.util.Collection;

import net.frontlinesms.plugins.forms.request.SubmittedFormData;

/**
 * Tells a phone which of its submitted data was received.
 */
public class SubmittedDataResponse implements FormsResponseDescription {
	
	private final Collection<SubmittedFormData> submittedData;
	
	public SubmittedDataResponse(Collection<SubmittedFormData> submittedData) {
		this.submittedData = submittedData;
	}
	
	public Collection<SubmittedFormData> getSubmittedData() {
		return this.submittedData;
	}
}
