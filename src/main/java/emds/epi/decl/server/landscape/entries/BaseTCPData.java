package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.List;

/**
 * some shared TCP data
 */
public class BaseTCPData extends EnvironmentEntry {

	private static final String PROPERTY_HOST = "Host";
	private static final String PROPERTY_PORT = "Port";
	/**
	 * the IP name or address
	 */
	protected String host;
	/**
	 * the IP port
	 */
	private int port;
	
	/**
	 * Konstruktor for the server API
	 * @param processSenarioId for real attributes and environment entries a database senario id can be store for later use
	 */
	public BaseTCPData(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}

	
	/**
	 * Copies this entry's state into the given entry, not the other way round. The target must be
	 * a BaseTCPData or a subclass, otherwise the cast throws ClassCastException.
	 */
	@Override
	public void copyState(EnvironmentEntry environment)
			throws EpiBaseException {
		super.copyState(environment);
		BaseTCPData  entry = (BaseTCPData) environment;
		entry.host = this.host;
		entry.port = this.port;
	}

	@Override
	public String getAddressInfo() {
		// With no host this yields null, whatever the port. Otherwise it joins host and port with
		// a colon, e.g. host "db1" and port 5432 give "db1:5432".
		return this.host == null ? null : this.host + ':' + this.port;
	}

	/**
	 * checks if this is a secure connection
	 * @return Returns true if it uses a secure connection
	 */
	public boolean isSecureConnection () {
		return false;
	}
	
	
	@Override
	public void intAddProperties(List<LandscapeEntryValue> props)
			throws EpiBaseException {
		props.add(new LandscapeEntryValue(PROPERTY_HOST, this.host, "Name or IP address of target system",0,false));
		props.add(new LandscapeEntryValue(PROPERTY_PORT, Integer.toString(this.port),"Listener port",1,false));
	}

	@Override
	public void intSetProperties(List<LandscapeEntryValue> properties, int mode)
			throws EpiBaseException {
		// Names other than Host and Port are ignored. If a name repeats, the last one wins.
		for (LandscapeEntryValue prop : properties) {
			if (prop.getName().equals(PROPERTY_HOST) ) {
				this.host = prop.getValue();
			} else if (prop.getName().equals(PROPERTY_PORT)) {
				// A missing or non-numeric port throws NumberFormatException, and host values read
				// earlier in the list stay set.
				this.port = Integer.parseInt(prop.getValue());
			}
		}
	}


	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}


	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}


	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}


	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
}
