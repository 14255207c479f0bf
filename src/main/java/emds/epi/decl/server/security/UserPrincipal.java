package emds.epi.decl.server.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;

import java.util.Set;

/**
 * This object holds the specific information of a logged on domain member.
 * Its a Server internal script interface.
 */
public interface UserPrincipal {

	/**
	 * Gets the identifier of the scenario to which the principal
	 * is assigned.
	 * 
	 * @return Scenario reference.
	 */
	String getScenarioIdentifier();
	
	/**
	 * Logical name of this principal (the user name). This
	 * name doesn't include a prefix.
	 * 
	 * @return Shortname of the user.
	 */
	String getShortUserId();
	
	/**
	 * Gets the user reference.
	 * 
	 * @return
	 */
	String getUserReference();

	/**
	 * Gets the name of the name of the user.
	 * 
	 * @return
	 */
	String getUserName();
	
	/**
	 * Is calling when a logoff is wanted/was done. It should clean 
	 * up the internal resources.
	 * 
	 * @param wasLostReference true if the security object only is auto 
	 * 						expired.
	 */
	void logoff(boolean wasLostReference);

	/**
	 * Returns a permanent reference to the user who has logged on.
	 * 
	 * @return The user reference .
	 */
	NamedReference<Credential> getReference();

	/**
	 * It returns the object to de/encrypt and create 
	 * hash values for serialization.
	 * 
	 * @return The not <code>null</code> serializable object.
	 */
	PrincipalRemoteToken getRemoteAuthToken();
	/**
	 * Returns the information about the user.
	 * 
	 * @return The user information.
	 */
	UserInfo getUserInfo();

	/**
	 * Returns true, if the principal is not any more valid and
	 * is currently queued to clean up.
	 * 
	 * @return <code>true</code> if the principal can't be used.
	 */
	boolean isInLogoffState();

	/**
	 * Returns all assigned roles of the user.
	 * 
	 * @return Set of assigned roles.
	 */
	Set<NamedReference<Role>> getAllowedRoles();
}
