package emds.epi.decl.modell.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.security.TwoWayPassword;

/**
 * The type name is fixed to that of PASSWORD, so equality with other methods rests on it.
 */
public class PasswordAuthentication extends Authentication {

	/**
	 * The password used for authentication, held in encrypted form
	 */
	private String password;

	/**
	 * Whether LDAP is used for this authentication
	 */
	private boolean useLDAP;

	/**
	 * The user name
	 */
	private String userName;

	public PasswordAuthentication() {
		super(AuthenticationType.PASSWORD.getName());
	}

	/**
	 * Return the current password in decrypted form
	 * 
	 * @return
	 */
	public String getPassword() {
		// A missing password reads as "", the same as a cleared one.
		if (password == null) {
			return "";
		}

		// An empty stored value is returned unchanged, without trying to decrypt it.
		if (password.length() == 0) {
			return password;
		}
		return TwoWayPassword.createFromEncryptedData(password).getPassword();
	}

	/**
	 * Sets the given password within this object. The Password must be in an
	 * already encrypted form
	 * 
	 * @param password
	 */
	public void setEncryptedPassword(String password) {
		// Stored unchecked. getPassword will later try to decrypt whatever is given here.
		this.password = password;
	}

	/**
	 * Returns the given password in an encrypted form
	 * 
	 * @return
	 */
	public String getEncryptedPassword() {
		return password;
	}

	/**
	 * Sets and encrypts the given password
	 * 
	 * @param password
	 * @throws EpiBaseException
	 */
	public void setPassword(String password) throws EpiBaseException {
		// Null or empty input clears the field to null, after which getPassword returns "" and
		// getEncryptedPassword returns null.
		if (password == null || password.length() == 0) {
			this.password = null;
		} else {			
			this.password = TwoWayPassword.createFromData(password).getEncryptedPassword();
		} 
	}

	/**
	 * Returns the current user name
	 * 
	 * @return
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Sets the given user name
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Whether LDAP is used for this authentication
	 * 
	 * @return
	 */
	public boolean isUseLDAP() {
		return useLDAP;
	}

	public void setUseLDAP(boolean useLDAP) {
		this.useLDAP = useLDAP;
	}	
}
