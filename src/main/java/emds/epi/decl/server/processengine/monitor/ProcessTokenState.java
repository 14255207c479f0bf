/*
 * Holds one process token's identifier, its parent token's identifier and its current activity as
 * a qualified XML name, set by the constructor and read through getters only.
 */
package emds.epi.decl.server.processengine.monitor;

import javax.xml.namespace.QName;

/**
 * Token-Information if present.
 */
public class ProcessTokenState {

	private String tokenIdentifier;

	private String parentToken;

	private javax.xml.namespace.QName currentActivity;

	/**
	 * Stores the arguments without null checks, so any getter may return null.
	 */
	public ProcessTokenState(final String tokenIdentifier, final String parentToken, final javax.xml.namespace.QName currentActivity) {
		this.tokenIdentifier = tokenIdentifier;
		this.parentToken = parentToken;
		this.currentActivity = currentActivity;
	}

	public java.lang.String getTokenIdentifier() {
		return this.tokenIdentifier;
	}

	public java.lang.String getParentToken() {
		return this.parentToken;
	}

	public javax.xml.namespace.QName getCurrentActivity() { return this.currentActivity; }

}
