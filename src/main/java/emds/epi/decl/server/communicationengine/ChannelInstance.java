package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import javax.xml.namespace.QName;

/**
 * An instance of a channel (read adapter)
 * 
 */
public interface ChannelInstance {

	/**
	 * The channel name
	 */
	public void setName(QName name);

	public QName getName();

	/**
	 * Takes the initial channel configuration. reConfigure accepts the same type for a changed
	 * configuration.
	 */
	public void init(Channel channelConfig) throws EpiBaseException;

	/**
	 * This Method is called by the system to inform the instance that it is now
	 * ready to be started
	 */
	public void start() throws EpiBaseException;

	/**
	 * This Method is called by the system to inform the instance that it is
	 * ending operation
	 */
	public void stop() throws EpiBaseException;

	public void reConfigure(Channel channelConfig) throws EpiBaseException;

	public void resetAdapterState();

	/**
	 * Returns the state object of the AdapterState type that resetAdapterState acts on.
	 */
	public AdapterState getState();

}
