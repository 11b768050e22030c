/*
 * Converts forms traffic between SMS messages and request or response objects. Incoming text is
 * trimmed, Base64-decoded and read as two unused bytes, a two-byte port, a header node and a data
 * node whose id selects a new-forms request or a data submission. Outgoing responses are built as
 * node trees, framed with a version byte and an empty type node, then split into at most eight
 * binary parts that share an ID taken from a per-instance counter.
 */
package com.belsavik.frontlinesms.forms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.frontlinesms.Utils;
import net.frontlinesms.data.domain.Message;
import net.frontlinesms.plugins.forms.FormsMessageHandler;
import net.frontlinesms.plugins.forms.data.FormHandlingException;
import net.frontlinesms.plugins.forms.data.domain.Form;
import net.frontlinesms.plugins.forms.data.domain.FormField;
import net.frontlinesms.plugins.forms.data.domain.ResponseValue;
import net.frontlinesms.plugins.forms.request.DataSubmissionRequest;
import net.frontlinesms.plugins.forms.request.FormsRequestDescription;
import net.frontlinesms.plugins.forms.request.NewFormRequest;
import net.frontlinesms.plugins.forms.request.SubmittedFormData;
import net.frontlinesms.plugins.forms.response.FormsResponseDescription;
import net.frontlinesms.plugins.forms.response.NewFormsResponse;
import net.frontlinesms.plugins.forms.response.SubmittedDataResponse;

import com.belsavik.netdata.NetData;
import com.belsavik.netdata.NetDataHolder;

import org.apache.log4j.Logger;

/**
 * This class looks for and interprets forms-related messages.
 */
public class NewBelsavikMessageFormsHandler implements FormsMessageHandler {
	/** Message class shared logger */
	private Logger log = Utils.getLogger(this.getClass());
	/** Incremented every time a message is sent, so that the parts of each sent message share an ID that differs from the previous message's */
	private byte messageCounter;

	/** @see FormsMessageHandler#handleIncomingMessage(Message) */
	public FormsRequestDescription handleIncomingMessage(Message message) {
		// Extract the bytes from the message
		String messageText = message.getTextContent();
		// Null and whitespace-only text are rejected here, so the decoder never receives an empty
		// array.
		if (messageText == null) throw new FormHandlingException("Unable to process: message text was null.");
		messageText = messageText.trim();
		if (messageText.length() == 0) throw new FormHandlingException("Unable to process: message text empty.");
		
		try {
			byte[] encodedMessage = messageText.getBytes("UTF-8");
			byte[] decodedMessage = Base64Decoder.decode(encodedMessage);
			return this.decodeMessage(decodedMessage);
		} catch(Throwable t) {
			// Every failure, including decoder errors and the IllegalStateException from
			// parseResponseValues, reaches the caller as a FormHandlingException.
			throw new FormHandlingException(t);
		}
	}
	
	private FormsRequestDescription decodeMessage(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		
		try {
			// The leading two bytes are read but not used
			in.readUnsignedShort();
			// Get SMS port number
			int smsPort = 0;
			// The port is read big-endian, so bytes 0x1F then 0x90 give 8080.
			smsPort = (smsPort << 8) | (in.read() & 0xff);
			smsPort = (smsPort << 8) | (in.read() & 0xff);
			NetData messageData;
			try {
				// The header node is only logged; only the second node decides the request type.
				NetData messageHeader = NetData.read(in);
				log.debug("Received framework node: " + messageHeader);
				messageData = NetData.read(in);
			} catch(Exception ex) {
				throw new FormHandlingException("Problem reading data from message.", ex);
			}
			FormsRequestDescription requestDescription;
			switch(messageData.id) {
				case 1: // form data submission
					requestDescription = this.parseDataSubmission(messageData);
					break;
				case 2: // request for new forms
					requestDescription = this.parseNewFormRequest(messageData);
					break;
				default:
					throw new FormHandlingException("Unrecognized message type: " + messageData.id);
			}
			requestDescription.setSmsPort(smsPort);
			return requestDescription;
		} catch(IOException ex) {
			throw new FormHandlingException(ex);
		} finally {
			try {
				// Closing runs on every path, including the FormHandlingException thrown for
				// unrecognized ids.
				in.close();
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private NewFormRequest parseNewFormRequest(NetData data) {
		log.trace("Client has requested new forms.");
		Collection<Integer> knownFormMobileIds = new HashSet<Integer>();
		// The node's data must be an int array; repeated ids collapse into one entry of the set.
		for(int id : (int[]) data.data) {
			knownFormMobileIds.add(id);
		}
		return new NewFormRequest(knownFormMobileIds);
	}
	
	private DataSubmissionRequest parseDataSubmission(NetData data) {
		log.trace("Client is submitting form data.");
		Set<SubmittedFormData> submittedDataSet = new HashSet<SubmittedFormData>();
		// Each child is a form keyed by its id; each grandchild is one filled-in instance of that
		// form, and its children are the answer values.
		for(NetData form : data.getChildren()) {
			int formId = form.id;
			log.debug("\tParsing data for form: " + formId);
			for(NetData formData : form.getChildren()) {
				int dataId = formData.id;
				List<ResponseValue> responseValues = parseResponseValues(formData.getChildren());
				submittedDataSet.add(new SubmittedFormData(formId, dataId, responseValues));
			}
		}
		return new DataSubmissionRequest(submittedDataSet);
	}

	private static List<ResponseValue> parseResponseValues(NetData[] elements) {
		List<ResponseValue> l = new ArrayList<ResponseValue>();
		for(NetData element : elements) {
			String response;
			// The node type decides the text: type 1 gives "true" only for value 1, types 2, 3 and
			// 5 the decimal value, type 4 one character, type 6 a Long held in data, type 7 a
			// String held in data.
			switch(element.type) {
				case 1:
					response = Boolean.toString(element.value == 1);
					break;
				case 2:
				case 3:
				case 5:
					response = Integer.toString(element.value);
					break;
				case 4:
					response = "" + (char) element.value;
					break;
				case 6:
					response = Long.toString((Long) element.data);
					break;
				case 7:
					response = (String) element.data;
					break;
				default:
					// An unknown type aborts the whole submission rather than dropping one value.
					throw new IllegalStateException("Unrecognized node type in forms request: " + element.type);
			}
			l.add(new ResponseValue(response));
		}
		return l;
	}

	/** @see FormsMessageHandler#handleOutgoingMessage(FormsResponseDescription) */
	public Collection<Message> handleOutgoingMessage(FormsResponseDescription responseDescription) {
		NodeBuilder innerMessageData;
		if (responseDescription instanceof NewFormsResponse) {
			final NewFormsResponse newFormsResponse = (NewFormsResponse) responseDescription;
			// If there are no forms to send, just send a 'You have no new forms' response.  If there are forms, send them.
			if (newFormsResponse.getNewForms().size() <= 0) {
				// A childless node of type 2 means there are no new forms; type 1 carries one
				// child per form.
				innerMessageData = new NodeBuilder(2);
			} else {
				innerMessageData = new NodeBuilder(1);
				for (Form form : newFormsResponse.getNewForms()) {
					// Each form node is keyed by the form's mobile id and gets three children in
					// order: name, field labels, field type codes.
					final NodeBuilder formNode = new NodeBuilder(form.getMobileId());
					// form name
					formNode.addChild(new NetData(7, 10, 0, form.getName()));

					final Collection<FormField> formFields = form.getFields();
					final ArrayList<String> fields = new ArrayList<String>();
					for(FormField f : formFields)
						fields.add(f.getLabel());

					final String[] fieldArray = fields.toArray(new String[fields.size()]);
					// field labels
					formNode.addChild(new NetData(15, 8, fieldArray.length, fieldArray));
					// field types
					final byte[] fieldTypes = FormFieldEncoder.toFieldTypeBytes(form.getFields());
					// Labels and type codes are each built by walking the form's fields, one entry
					// per field.
					formNode.addChild(new NetData(10, 9, fieldTypes.length, fieldTypes));
					innerMessageData.addChild(formNode.getNetData());
				}
			}
		} else if (responseDescription instanceof SubmittedDataResponse) {
			// Submitted-data responses build and split their own node, skipping the shared return
			// below.
			return this.encodeSubmittedData((SubmittedDataResponse) responseDescription);
		} else {
			// Any other response type, including null, fails here.
			throw new IllegalStateException("Unknown response type: " + responseDescription);
		}
		return this.toMessages(innerMessageData);
	}
	
	private Collection<Message> encodeSubmittedData(SubmittedDataResponse data) {
		log.trace("Client is submitting form data.");
		
		final Collection<SubmittedFormData> submittedData = data.getSubmittedData();

		// Add info about the forms and data changes to the inner message
		final SubmittedFormData[] submittedDataArray = submittedData.toArray(new SubmittedFormData[0]);
		// Parallel arrays: index i holds the form mobile id and the data id of the same
		// submission.
		final int[] formMobileIdValues = new int[submittedDataArray.length];
		final int[] dataIdValues = new int[submittedDataArray.length];
		for(int i=submittedDataArray.length-1; i>=0; --i) {
			formMobileIdValues[i] = submittedDataArray[i].getFormMobileId();
			dataIdValues[i] = submittedDataArray[i].getDataId();
		}
		NetData formMobileIds = NetData.ofIntArray(1, formMobileIdValues);
		NetData dataIds = NetData.ofIntArray(2, dataIdValues);
		// Node 3 holds the form ids as child 1 and the data ids as child 2.
		final NetData submittedDataNetData = NetData.ofChildren(3, new NetData[] { formMobileIds, dataIds });
		
		return this.toMessages(submittedDataNetData);
	}
	
	private Collection<Message> toMessages(NetDataHolder data) {
		try {
			// Create the outer message structure
			NetData messageType = new NetData(0, 0, 0, new NetData[0]);
			final byte[] messageTypeData = messageType.encode();
			final byte[] innerMessageEncodedData = data.getNetData().encode();
			final ByteArrayOutputStream out = new ByteArrayOutputStream(1 + messageTypeData.length + innerMessageEncodedData.length);
			// Write the encoded data to a stream, starting with the protocol version
			out.write(1);
			out.write(messageTypeData);
			out.write(innerMessageEncodedData);
			// The counter is pre-incremented before splitting, so the first ID is 1, and as a byte
			// it wraps from 127 to -128.
			final byte[] completeMessageData = out.toByteArray();
			// Split the data into multiple messages if necessary
			final byte[][] splitData = splitIntoParts(completeMessageData, ++this.messageCounter);
			// Create each message
			List<Message> messages = new ArrayList<Message>();
			for(byte[] bytes : splitData) {
				// Each part becomes a binary outgoing message stamped with the current time.
				messages.add(Message.createBinaryOutgoingMessage(System.currentTimeMillis(), "", "", 0, bytes));
			}
			
			return messages;
		} catch(IOException ex) {
			// An IOException from encoding or writing is rethrown as a FormHandlingException.
			throw new FormHandlingException("There was an error splitting datanode into a byte array", ex);
		}
	}
	
	/** Maximum bytes in one message part */
	private static final int MAX_DATA = 133;
	/** Bytes of data in one part of a split message; the other two bytes hold the part header */
	private static final int DATA_PER_MESSAGE = MAX_DATA - 2;
	
	/**
	 * Splits data into message parts.  Each part of a split message starts with a byte holding the part count and
	 * the part index, followed by a byte holding the message ID.
	 */
	private static byte[][] splitIntoParts(byte[] data, byte messageId) {
		final int numberOfParts;
		final byte[][] messages;
		// Data that fits in one part is sent as is, with no part header and no message ID.
		if(data.length <= MAX_DATA) {
			messages = new byte[1][];
			messages[0] = data;
		} else {
			// Ceiling division: 300 bytes give (300 + 130) / 131 = 3 parts of 131, 131 and 38
			// bytes.
			numberOfParts = (data.length + DATA_PER_MESSAGE - 1) / DATA_PER_MESSAGE;
			// The header holds the part count minus one in three bits, so at most 8 parts, 1048
			// data bytes, can be sent.
			if(numberOfParts <= 8) {
				messages = new byte[numberOfParts][];
				for(int i = 0; i < numberOfParts; ++i) {
					int to = Math.min((i * DATA_PER_MESSAGE) + DATA_PER_MESSAGE, data.length);
					final int byteCount = to - (i * DATA_PER_MESSAGE);
					messages[i] = new byte[2 + byteCount];
					// Bit 7 is always set, bits 3-5 hold the part count minus one and bits 0-2 the
					// index; part 0 of 3 gives 128 | 16 | 0 = 144.
					messages[i][0] = (byte) (((((numberOfParts - 1) & 7) << 3) | (i & 7)) | 128);
					messages[i][1] = messageId;
					// Part i copies data from offset i * 131 onward, placed after its two header
					// bytes.
					System.arraycopy(data, i * DATA_PER_MESSAGE, messages[i], 2, byteCount);
				}
			} else throw new FormHandlingException("Message data was too big (" + data.length + "b).  Cannot split a message into so many parts: " + numberOfParts);
		}
		return messages;
	}
}
