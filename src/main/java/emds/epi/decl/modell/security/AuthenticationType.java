/*
 * Defines a fixed, enum-like catalogue of four authentication types. Each type pairs a technical
 * name with a localized description, looked up once when the class is initialized. values() builds
 * the catalogue that lookup and getAllNames walk, and the authentication subclasses take their
 * type names from these constants.
 */
package emds.epi.decl.modell.security;

import emds.util.LocalizedStringRepository;

public class AuthenticationType {

	private String name;

	private String description;	

	/**
	 * The name is the key that lookup matches and that the authentication subclasses store;
	 * toString shows the description instead.
	 */
	public final static AuthenticationType PASSWORD = new AuthenticationType("Password",
			LocalizedStringRepository.get("description.username/password"));	
	
	public final static AuthenticationType CLIENT_CERTIFICATE = new AuthenticationType("Client-Certificate",
			LocalizedStringRepository.get("description.authType.Client-Certificate"));
	public final static AuthenticationType SSH_CERTIFICATE = new AuthenticationType("SSH-Certificate",
			LocalizedStringRepository.get("description.authType.SSH-Certificate"));
	public final static AuthenticationType PKCS12_KEYPAIR = new AuthenticationType("Key-Pair (PKCS#12)",
			LocalizedStringRepository.get("description.authType.Key-Pair (PKCS#12)"));

	/**
	 * Returns the authentication type with the given name, or null if none matches
	 */
	public static AuthenticationType lookup(String name) {
		for (AuthenticationType at : values()) {
			// Matching is exact and case-sensitive, so an unknown or null name falls through to
			// null.
			if (at.getName().equals(name)) {
				return at;
			}
		}
		return null;
	}
	
	/**
	 * return the names of all authentication types, separated by ", "
	 * 
	 * @return
	 */
	public static String getAllNames() {
		// Example: the four names give "Password, Client-Certificate, SSH-Certificate, Key-Pair
		// (PKCS#12)", with the separator placed before every name except the first.
		String str = "";
		for (AuthenticationType at : values()) {
			if (str.length() > 0) {
				str = str + ", ";
			}
			str = str + at.getName();
		}
		return str;
	}
	
	public static AuthenticationType[] values() {
		// A new array is built on each call, so a caller can reorder or overwrite it without
		// touching the constants; lookup and getAllNames follow this order.
		return new AuthenticationType[] {
				PASSWORD,
				CLIENT_CERTIFICATE,
				SSH_CERTIFICATE,
				PKCS12_KEYPAIR};
	}
	
	public AuthenticationType() {
		
	}
	
	public AuthenticationType(String technicalId, String displayName) {
		this.name = technicalId;
		this.description = displayName;
	}		

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}	
	
	@Override
	public String toString() {
		return description;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}	
}
