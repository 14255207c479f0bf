/*
 * Declares the server-side service, registered under NAME, that looks up channel instances by
 * Reference<Channel>, releases them, lists the registered references, and starts, stops, queries
 * and resets adapters on this server. Monitoring code elsewhere can rely on these per-reference
 * operations. Every lifecycle and state method can throw EpiBaseException, while the plain lookup
 * and release cannot.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import java.util.Set;

/**
 * Managing the lifecycle of all adapters located at THIS Managed Server
 */
public interface AdapterFramework extends Service {

	public static final String NAME = "CommunicationEngine";

	/**
	 * Integer adapter status codes: the two positive values mean running, with 2 meaning running
	 * with an error. Zero means stopped, and the negative values mean undefined or not installed.
	 */
	public static final int ADAPTER_RUNNING_WITH_ERROR = 2;
	public static final int ADAPTER_RUNNING = 1;
	public static final int ADAPTER_STOPPED = 0;
	public static final int ADAPTER_UNDEFINED = -1;
	public static final int ADAPTER_NOT_INSTALLED = -2;

	/**
	 * Both lookups are keyed by a Reference<Channel>. Only the exclusive variant declares
	 * EpiBaseException, and releaseChannel takes the reference together with the instance that was
	 * handed out for it.
	 */
	public ChannelInstance getReference(Reference<Channel> ref);

	public ChannelInstance getExclusiveReference(Reference<Channel> ref) throws EpiBaseException;

	public void releaseChannel(Reference<Channel> ref, ChannelInstance channel);

	public Set<Reference<Channel>> getRegisteredAdapters();

	public void startAdapter(Reference<Channel> ref) throws EpiBaseException;

	public void stopAdapter(Reference<Channel> ref) throws EpiBaseException;

	public AdapterState getAdapterState(Reference<Channel> ref) throws EpiBaseException;

	public AdapterState getDerivedAdapterState(Reference<Channel> ref) throws EpiBaseException;

	public void resetAdapterState(Reference<Channel> ref) throws EpiBaseException;

}
