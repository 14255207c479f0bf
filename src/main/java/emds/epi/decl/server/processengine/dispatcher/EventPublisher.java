package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;

/**
 * Publishes fired events. The QoS level passed with each call decides from which level on the
 * event is sent.
 */
public interface EventPublisher {

	/**
	 * Veroeffentlicht das gegebene Ereignis.
	 * 
	 * @param event Ereignis, das veroeffentlicht werden soll
	 * @param qos Level, ab dem das Ereignis verschickt werden soll
	 * @throws EpiBaseException wenn die Ereignispublikation fehlschlaegt
	 */
	public void publishEvent(FiredEvent event, ChannelQOSLevel qos) throws EpiBaseException;
}
