/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.data.domain;

public class FormField {
	
	private final FormFieldType type;
	private final String label;
	
	public FormField(FormFieldType type, String label) {
		this.type = type;
		this.label = label;
	}
	
	public FormFieldType getType() {
		return this.type;
	}
	
	public String getLabel() {
		return this.label;
	}
}
