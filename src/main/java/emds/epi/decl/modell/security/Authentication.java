/*
 * Base for authentication methods, each tagged with a type name that its subclass passes to the
 * constructor.
 */
package emds.epi.decl.modell.security;

public abstract class Authentication {
	
	private String authType;
	
	protected Authentication(String authType) {
		this.authType = authType;
	}

	public String getAuthType() {
		return authType;
	}	
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Authentication)) {
			return false;
		}
		Authentication ref = (Authentication) obj;
		// Equality depends only on the type names, whatever other data the subclasses hold, so a
		// set holds at most one method per type.
		return ref.authType.equals(authType);
	}

	@Override
	public int hashCode() {
		return authType.hashCode();
	}
}
