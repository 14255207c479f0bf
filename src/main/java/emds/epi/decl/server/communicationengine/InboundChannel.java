package emds.epi.decl.server.communicationengine;

import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.io.Serializable;

/**
 * Manages a inbound adapter of the system
 * 
 */
public interface InboundChannel extends ChannelInstance {

	/**
	 * Initializes the inbound channel
	 * 
	 * @param publisher
	 */
	public void assignEventPublisher(final EventPublisher publisher);

	/**
	 * Sets the required QOS level for the channel
	 * 
	 * @param qos
	 */
	public void setRequiredQOS(final ChannelQOSLevel qos);

	/**
	 * Response callback for this channel. It receives the process signal, the variable container
	 * and the Serializable client state of the request.
	 */
	public void onResponseMessage(ProcessSignal processSignal, VariableContainer variableContainer, Serializable clientState);

}
