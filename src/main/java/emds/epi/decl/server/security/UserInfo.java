package emds.epi.decl.server.security;

import java.io.Serializable;
import java.util.Set;

/**
 * Information about a domain member.
 */
public interface UserInfo extends PrincipalReference, Serializable {

	/**
	 * Gets the user shortname.
	 * 
	 * @return User shortname.
	 */
	public abstract String getUserID();

	/**
	 * Gets the user name.
	 * 
	 * @return User / person name.
	 */
	public abstract String getUserName();

	/**
	 * Returns the roles that the member (or his groups) is allowed to access.
	 * 
	 * @return Set of roles that the user is able to access.
	 */
	public abstract Set<String> getAllowedRoles();

	/**
	 * Examines if one of the roles in the <code>alternativeRoles</code> are one
	 * of the allowed roles.
	 * 
	 * @param alternativeRoles
	 *            Alternative role(s) we want to check. Multiple roles are
	 *            separated by '|'.
	 * @return returns <code>true</code> if the user has one of these roles.
	 */
	public abstract boolean hasRoles(String alternativeRoles);
}
