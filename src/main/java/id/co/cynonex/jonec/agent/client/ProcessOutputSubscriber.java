/*
 * Callback through which JAClientHandler passes on every received agent message.
 */
package id.co.cynonex.jonec.agent.client;

import id.co.cynonex.jonec.agent.message.proto.jonec_agent.JonecAgentDictionary.JAMessage;

public interface ProcessOutputSubscriber {
	public void publish(final JAMessage msg);
}
