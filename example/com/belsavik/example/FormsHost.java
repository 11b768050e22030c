/* An example that plays the host program's part for the handler, as its forms plugin would; not part of the plug-in. */
package com.belsavik.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.frontlinesms.data.domain.Message;
import net.frontlinesms.plugins.forms.FormsMessageHandler;
import net.frontlinesms.plugins.forms.data.FormHandlingException;
import net.frontlinesms.plugins.forms.data.domain.Form;
import net.frontlinesms.plugins.forms.data.domain.FormField;
import net.frontlinesms.plugins.forms.data.domain.FormFieldType;
import net.frontlinesms.plugins.forms.request.DataSubmissionRequest;
import net.frontlinesms.plugins.forms.request.FormsRequestDescription;
import net.frontlinesms.plugins.forms.request.NewFormRequest;
import net.frontlinesms.plugins.forms.request.SubmittedFormData;
import net.frontlinesms.plugins.forms.response.FormsResponseDescription;
import net.frontlinesms.plugins.forms.response.NewFormsResponse;
import net.frontlinesms.plugins.forms.response.SubmittedDataResponse;

import com.belsavik.frontlinesms.forms.NewBelsavikMessageFormsHandler;

/**
 * Arguments: the host's forms, each MOBILEID:NAME:LABEL=TYPE[,LABEL=TYPE...], TYPE a FormFieldType.
 * Standard input: the text of one incoming SMS a line. Each is handled and answered.
 */
public class FormsHost {
	
	/**
	 * Builds the host's forms from the arguments once, then handles standard input line by line
	 * until end of input; a malformed argument throws before any line is read.
	 */
	public static void main(String[] args) throws IOException {
		final List<Form> forms = new ArrayList<Form>();
		for(String arg : args) {
			// The limit of 3 keeps any further colons in the field list, so a name cannot hold a
			// colon but labels can; for example, 9:Survey:Name=TEXT_FIELD gives 9, Survey and
			// Name=TEXT_FIELD.
			final String[] form = arg.split(":", 3);
			final List<FormField> fields = new ArrayList<FormField>();
			for(String field : form[2].split(",")) {
				// With no '=', index 1 is out of bounds, and valueOf throws
				// IllegalArgumentException for a name not in FormFieldType.
				final String[] labelAndType = field.split("=");
				fields.add(new FormField(FormFieldType.valueOf(labelAndType[1]), labelAndType[0]));
			}
			forms.add(new Form(Integer.parseInt(form[0]), form[1], fields));
		}
		
		// One handler serves every line; the tests show that it numbers replies in turn, so its
		// state carries across lines.
		final FormsMessageHandler handler = new NewBelsavikMessageFormsHandler();
		// The charset is named so that reading does not depend on the platform default.
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for(String line; (line = in.readLine()) != null;) {
			try {
				final FormsRequestDescription request = handler.handleIncomingMessage(Message.createIncomingMessage(line));
				final FormsResponseDescription response;
				if(request instanceof NewFormRequest) {
					final Collection<Integer> known = ((NewFormRequest) request).getKnownFormMobileIds();
					System.out.println("Port " + request.getSmsPort() + ": new forms requested; the phone knows forms " + known);
					final List<Form> newForms = new ArrayList<Form>();
					// Sends only the forms whose mobile id the phone did not list; with known ids
					// [3, 5] and forms 3 and 9, only form 9 goes.
					for(Form form : forms) {
						if(!known.contains(form.getMobileId())) newForms.add(form);
					}
					// An empty list is still answered; the tests show that it becomes a node
					// saying there are no new forms.
					response = new NewFormsResponse(newForms);
				} else {
					// Any request that is not a NewFormRequest is taken as a data submission.
					final Set<SubmittedFormData> submitted = ((DataSubmissionRequest) request).getSubmittedData();
					System.out.println("Port " + request.getSmsPort() + ": form data submitted");
					for(SubmittedFormData data : submitted) {
						System.out.println("  form " + data.getFormMobileId() + ", data " + data.getDataId() + ": " + data.getResponseValues());
					}
					response = new SubmittedDataResponse(submitted);
				}
				// A long reply comes back as several binary parts.
				for(Message part : handler.handleOutgoingMessage(response)) {
					final StringBuilder hex = new StringBuilder("  reply part:");
					// For a byte, %02x prints the unsigned value, so -5 shows as fb.
					for(byte b : part.getBinaryContent()) hex.append(String.format(" %02x", b));
					System.out.println(hex);
				}
			} catch(FormHandlingException ex) {
				System.out.println("Refused: " + ex.getMessage());
			}
		}
	}
}
