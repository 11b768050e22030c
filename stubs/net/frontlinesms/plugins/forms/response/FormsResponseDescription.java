/* Stand-in for the host program's API, which no registry serves: only what this project calls. */
package net.frontlinesms.plugins.forms.response;

/**
 * A reply to be sent to a phone.
 */
public interface FormsResponseDescription {
}
