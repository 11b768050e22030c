/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.request;

import java.util.List;

import net.frontlinesms.plugins.forms.data.domain.ResponseValue;

/**
 * One data entry of one form, as submitted by a phone.
 */
public class SubmittedFormData {
	
	private final int formMobileId;
	private final int dataId;
	private final List<ResponseValue> responseValues;
	
	public SubmittedFormData(int formMobileId, int dataId, List<ResponseValue> responseValues) {
		this.formMobileId = formMobileId;
		this.dataId = dataId;
		this.responseValues = responseValues;
	}
	
	public int getFormMobileId() {
		return this.formMobileId;
	}
	
	public int getDataId() {
		return this.dataId;
	}
	
	public List<ResponseValue> getResponseValues() {
		return this.responseValues;
	}
}
