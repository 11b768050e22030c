/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.request;

import java.util.Set;

/**
 * A phone submits the data entered into its forms.
 */
public class DataSubmissionRequest extends FormsRequestDescription {
	
	private final Set<SubmittedFormData> submittedData;
	
	public DataSubmissionRequest(Set<SubmittedFormData> submittedData) {
		this.submittedData = submittedData;
	}
	
	public Set<SubmittedFormData> getSubmittedData() {
		return this.submittedData;
	}
}
