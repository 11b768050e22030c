/*
 * Turns each form field's type into a one-byte code, giving an array whose positions follow the
 * collection's iteration order.
 */
package com.belsavik.frontlinesms.forms;

import java.util.Collection;

import net.frontlinesms.plugins.forms.data.domain.FormField;
import net.frontlinesms.plugins.forms.data.domain.FormFieldType;

/**
 *	Encodes form field information into bytes for transmission as messages.
 */
public final class FormFieldEncoder {
	
	public static byte[] toFieldTypeBytes(Collection<FormField> formFields) {
		final byte[] fieldTypeBytes = new byte[formFields.size()];
		// Starts at -1 so the pre-increment gives index 0 for the first field.
		int i = -1;
		for(FormField field : formFields) {
			++i;
			final FormFieldType type = field.getType();
			final byte fieldType;
			// Codes run from 11 for wrapped text down to 0 for a check box.
			if (type.equals(FormFieldType.WRAPPED_TEXT)) {
				fieldType = 11;
			} else if(type.equals(FormFieldType.TRUNCATED_TEXT)) {
				fieldType = 10;
			} else if(type.equals(FormFieldType.TIME_FIELD)) {
				fieldType = 9;
			} else if(type.equals(FormFieldType.TEXT_AREA)) {
				fieldType = 8;
			} else if(type.equals(FormFieldType.TEXT_FIELD)) {
				fieldType = 7;
			} else if(type.equals(FormFieldType.PHONE_NUMBER_FIELD)) {
				fieldType = 6;
			} else if(type.equals(FormFieldType.PASSWORD_FIELD)) {
				fieldType = 5;
			} else if(type.equals(FormFieldType.NUMERIC_TEXT_FIELD)) {
				fieldType = 4;
			} else if(type.equals(FormFieldType.EMAIL_FIELD)) {
				fieldType = 3;
			} else if(type.equals(FormFieldType.DATE_FIELD)) {
				fieldType = 2;
			} else if(type.equals(FormFieldType.CURRENCY_FIELD)) {
				fieldType = 1;
			} else if(type.equals(FormFieldType.CHECK_BOX)) {
				fieldType = 0;
			} else {
				// Any type without a code aborts the whole encoding rather than leaving a gap in
				// the array.
				throw new IllegalStateException("Form field type not supported: " + type);
			}
			fieldTypeBytes[i] = fieldType;
		}
		return fieldTypeBytes;
	}
}
