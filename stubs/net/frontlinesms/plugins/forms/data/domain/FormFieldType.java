/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.data.domain;

public enum FormFieldType {
	CHECK_BOX,
	CURRENCY_FIELD,
	DATE_FIELD,
	EMAIL_FIELD,
	NUMERIC_TEXT_FIELD,
	PASSWORD_FIELD,
	PHONE_NUMBER_FIELD,
	TEXT_FIELD,
	TEXT_AREA,
	TIME_FIELD,
	TRUNCATED_TEXT,
	WRAPPED_TEXT;
}
