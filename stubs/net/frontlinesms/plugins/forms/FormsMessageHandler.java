/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms;

import java.util.Collection;

import net.frontlinesms.data.domain.Message;
import net.frontlinesms.plugins.forms.request.FormsRequestDescription;
import net.frontlinesms.plugins.forms.response.FormsResponseDescription;

/**
 * What the forms plugin calls: turns an incoming SMS into a request, and a response into SMS to send.
 */
public interface FormsMessageHandler {
	
	public FormsRequestDescription handleIncomingMessage(Message message);
	
	public Collection<Message> handleOutgoingMessage(FormsResponseDescription responseDescription);
}
