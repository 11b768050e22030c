/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.data.domain;

import java.util.List;

public class Form {
	
	private final int mobileId;
	private final String name;
	private final List<FormField> fields;
	
	public Form(int mobileId, String name, List<FormField> fields) {
		this.mobileId = mobileId;
		this.name = name;
		this.fields = fields;
	}
	
	public int getMobileId() {
		return this.mobileId;
	}
	
	public String getName() {
		return this.name;
	}
	
	public List<FormField> getFields() {
		return this.fields;
	}
}
