/*
 * Exercises the handler in both directions with no host program. Incoming phone messages are built
 * as NetData trees, framed with a port and sent as Base64 text, and the typed requests they yield
 * are checked. Outgoing responses are turned into binary parts, which are joined, unframed and
 * parsed back into NetData. Bad input must be refused through FormHandlingException, and the cause
 * of each refusal is examined.
 */
package com.belsavik.frontlinesms.forms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.frontlinesms.data.domain.Message;
import net.frontlinesms.plugins.forms.data.FormHandlingException;
import net.frontlinesms.plugins.forms.data.domain.Form;
import net.frontlinesms.plugins.forms.data.domain.FormField;
import net.frontlinesms.plugins.forms.data.domain.FormFieldType;
import net.frontlinesms.plugins.forms.data.domain.ResponseValue;
import net.frontlinesms.plugins.forms.request.DataSubmissionRequest;
import net.frontlinesms.plugins.forms.request.NewFormRequest;
import net.frontlinesms.plugins.forms.request.SubmittedFormData;
import net.frontlinesms.plugins.forms.response.NewFormsResponse;
import net.frontlinesms.plugins.forms.response.SubmittedDataResponse;

import org.junit.Test;

import com.belsavik.netdata.NetData;

public class NewBelsavikMessageFormsHandlerTest {
	
	/**
	 * JUnit 4 makes a new test instance for each test method, so every test starts with a fresh
	 * handler, and reply ids only carry over within one test.
	 */
	private final NewBelsavikMessageFormsHandler handler = new NewBelsavikMessageFormsHandler();
	
	/** A phone's SMS: two unused bytes, port 4000, a header node, then the data node, in Base64. */
	private static Message incoming(NetData data) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x0F, 0xA0 read big-endian is 15 * 256 + 160 = 4000, the port that the tests expect from
		// getSmsPort.
		out.write(new byte[] { 0, 0, 0x0F, (byte) 0xA0 });
		out.write(new NetData(0, 0, 0, new NetData[0]).encode());
		out.write(data.encode());
		// Incoming messages carry text, so the framed bytes go in as Base64.
		return Message.createIncomingMessage(Base64.getEncoder().encodeToString(out.toByteArray()));
	}
	
	/** Joins the parts of a reply, checks the version byte and returns the inner node. */
	private static NetData read(Collection<Message> messages) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Message m : messages) {
			final byte[] b = m.getBinaryContent();
			// Every part of a multi-part reply starts with two framing bytes, which are skipped
			// here; a single-part reply has none, so all of its bytes are payload.
			final int header = messages.size() > 1 ? 2 : 0;
			out.write(b, header, b.length - header);
		}
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
		// The joined payload must start with the byte 1, then an empty header node, then the reply
		// node that is returned.
		assertEquals(1, in.read());
		assertEquals(0, NetData.read(in).getChildren().length);
		return NetData.read(in);
	}
	
	/**
	 * The ResponseValue stub has no equals, so values are compared through toString.
	 */
	private static List<String> texts(List<ResponseValue> values) {
		final List<String> l = new ArrayList<String>();
		for(ResponseValue v : values) l.add(v.toString());
		return l;
	}
	
	@Test
	public void phoneAsksForNewForms() throws IOException {
		// The ids 3, 5, 3 must collapse to 3 and 5, and an assertEquals against a HashSet passes
		// only if the handler returns a Set.
		final NewFormRequest request = (NewFormRequest) handler.handleIncomingMessage(incoming(NetData.ofIntArray(2, new int[] { 3, 5, 3 })));
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 5)), request.getKnownFormMobileIds());
		assertEquals(4000, request.getSmsPort());
	}
	
	@Test
	public void phoneSubmitsFormData() throws IOException {
		// The value children are given as boolean, boolean, byte, short, int, char, long and
		// string, and their texts must come back in that child order, with the int ahead of the
		// char. A boolean child holding 1 reads as true, and one holding 2 reads as false.
		final NetData entry = NetData.ofChildren(21, new NetData[] {
				new NetData(1, 0, 1, null), new NetData(1, 0, 2, null), new NetData(2, 0, -5, null),
				new NetData(3, 0, 300, null), new NetData(5, 0, 70000, null), new NetData(4, 0, 'x', null),
				new NetData(6, 0, 0, Long.valueOf(1234567890123L)), new NetData(7, 0, 0, "hello") });
		final NetData other = NetData.ofChildren(22, new NetData[] { new NetData(7, 0, 0, "second") });
		// Nesting: a node with id 1 holds one child per form, named by its form mobile id (9).
		// That child's children are data entries, named by their data ids (21 and 22).
		final NetData submission = NetData.ofChildren(1, new NetData[] { NetData.ofChildren(9, new NetData[] { entry, other }) });
		
		final DataSubmissionRequest request = (DataSubmissionRequest) handler.handleIncomingMessage(incoming(submission));
		assertEquals(4000, request.getSmsPort());
		assertEquals(2, request.getSubmittedData().size());
		// getSubmittedData is a Set with no fixed order, so the entries are told apart by data id.
		for(SubmittedFormData data : request.getSubmittedData()) {
			assertEquals(9, data.getFormMobileId());
			if(data.getDataId() == 21) {
				assertEquals(Arrays.asList("true", "false", "-5", "300", "70000", "x", "1234567890123", "hello"), texts(data.getResponseValues()));
			} else {
				assertEquals(22, data.getDataId());
				assertEquals(Arrays.asList("second"), texts(data.getResponseValues()));
			}
		}
	}
	
	@Test
	public void newFormsAreSentAndNoneGivesTheNoNewFormsNode() throws IOException {
		final Form form = new Form(9, "Survey", Arrays.asList(new FormField(FormFieldType.TEXT_FIELD, "Name"),
				new FormField(FormFieldType.CHECK_BOX, "Member"), new FormField(FormFieldType.WRAPPED_TEXT, "Notes")));
		final Collection<Message> messages = handler.handleOutgoingMessage(new NewFormsResponse(Collections.singletonList(form)));
		assertEquals(1, messages.size());
		final NetData forms = read(messages);
		assertEquals(1, forms.id);
		// Each form is a child of the forms node, with the form's mobile id as its id. Its
		// children hold the name (10), the labels (8) and the field type codes (9).
		final NetData formNode = forms.getChildren()[0];
		assertEquals(9, formNode.id);
		final NetData[] parts = formNode.getChildren();
		assertEquals(10, parts[0].id);
		assertEquals("Survey", parts[0].data);
		assertEquals(8, parts[1].id);
		assertArrayEquals(new String[] { "Name", "Member", "Notes" }, (String[]) parts[1].data);
		assertEquals(9, parts[2].id);
		// 7, 0 and 11 are the positions of TEXT_FIELD, CHECK_BOX and WRAPPED_TEXT in the
		// FormFieldType declaration order.
		assertArrayEquals(new byte[] { 7, 0, 11 }, (byte[]) parts[2].data);
		
		// With no new forms, the reply is a childless node with id 2 instead of the forms node.
		final NetData none = read(handler.handleOutgoingMessage(new NewFormsResponse(Collections.<Form>emptyList())));
		assertEquals(2, none.id);
		assertEquals(0, none.getChildren().length);
	}
	
	private static Form formWithLabels(int count) {
		final List<FormField> fields = new ArrayList<FormField>();
		for(int i = 0; i < count; ++i) {
			fields.add(new FormField(FormFieldType.TEXT_AREA, "A label long enough to fill the message " + i));
		}
		return new Form(4, "Long", fields);
	}
	
	@Test
	public void longRepliesAreSplitIntoAtMostEightParts() throws IOException {
		final Form form = formWithLabels(6);
		final List<Message> messages = new ArrayList<Message>(handler.handleOutgoingMessage(new NewFormsResponse(Collections.singletonList(form))));
		assertEquals(3, messages.size());
		final byte id = messages.get(0).getBinaryContent()[1];
		for(int i = 0; i < 3; ++i) {
			final byte[] part = messages.get(i).getBinaryContent();
			// Part i has bits 128 and 16 set, with i in the low bits, and byte 1 holds the same
			// reply id in every part.
			assertEquals((byte) (128 | 16 | i), part[0]);
			assertEquals(id, part[1]);
			assertTrue(part.length <= 133);
		}
		assertEquals(6, ((String[]) read(messages).getChildren()[0].getChildren()[1].data).length);
		// Each reply gets a new message id.
		assertEquals((byte) (id + 1), handler.handleOutgoingMessage(new NewFormsResponse(Collections.singletonList(form))).iterator().next().getBinaryContent()[1]);
		
		// Six labels took three parts, so thirty need about fifteen, which is more than the
		// handler will split a reply into.
		try {
			handler.handleOutgoingMessage(new NewFormsResponse(Collections.singletonList(formWithLabels(30))));
			fail();
		} catch(FormHandlingException ex) {
			assertTrue(ex.getMessage().contains("Cannot split"));
		}
	}
	
	@Test
	public void submittedDataIsConfirmed() throws IOException {
		final List<SubmittedFormData> submitted = Arrays.asList(new SubmittedFormData(4, 21, Collections.<ResponseValue>emptyList()),
				new SubmittedFormData(6, 22, Collections.<ResponseValue>emptyList()));
		final NetData reply = read(handler.handleOutgoingMessage(new SubmittedDataResponse(submitted)));
		// The confirmation is node 3 with two parallel int arrays: form mobile ids under child 1
		// and data ids under child 2, both in the order the list gave them.
		assertEquals(3, reply.id);
		assertEquals(1, reply.getChildren()[0].id);
		assertArrayEquals(new int[] { 4, 6 }, (int[]) reply.getChildren()[0].data);
		assertEquals(2, reply.getChildren()[1].id);
		assertArrayEquals(new int[] { 21, 22 }, (int[]) reply.getChildren()[1].data);
	}
	
	/**
	 * Returns the cause of the refusal, or null when the exception has none. The return after
	 * fail() is never reached, but the compiler needs it.
	 */
	private Throwable refused(Message message) {
		try {
			handler.handleIncomingMessage(message);
		} catch(FormHandlingException ex) {
			return ex.getCause();
		}
		fail("message was accepted");
		return null;
	}
	
	@Test
	public void badMessagesAreRefused() throws IOException {
		// Blank text is refused with no cause, and a '*', which is outside the Base64 alphabet,
		// surfaces as a Base64DecodingException cause.
		assertNull(refused(Message.createIncomingMessage(" \n ")));
		assertTrue(refused(Message.createIncomingMessage("AAAA*AAA")) instanceof Base64DecodingException);
		assertEquals("Unrecognized message type: 5", refused(incoming(NetData.ofIntArray(5, new int[0]))).getMessage());
		final NetData unknownValue = NetData.ofChildren(1, new NetData[] { NetData.ofChildren(9, new NetData[] {
				NetData.ofChildren(21, new NetData[] { NetData.ofIntArray(0, new int[] { 1 }) }) }) });
		// An int-array node where a data value is expected is refused with an
		// IllegalStateException cause.
		assertTrue(refused(incoming(unknownValue)) instanceof IllegalStateException);
	}
}
