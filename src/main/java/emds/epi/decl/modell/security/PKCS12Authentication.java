/*
 * Authentication method that holds raw PKCS#12 key-pair bytes and two password strings, typed as
 * Key-Pair (PKCS#12).
 */
package emds.epi.decl.modell.security;

public class PKCS12Authentication extends Authentication {

	/**
	 * The array is stored and returned by reference, so changes a caller makes after setting or
	 * getting it show up in this object.
	 */
	private byte[] certificateData;
	private String passwordStore;
	private String passwordKey;
	

	public PKCS12Authentication() {
		super(AuthenticationType.PKCS12_KEYPAIR.getName());
	}
	
	public byte[] getCertificateData() {
		return certificateData;
	}

	public void setCertificateData(byte[] certificateData) {
		this.certificateData = certificateData;
	}

	public String getPasswordStore() {
		return passwordStore;
	}

	public void setPasswordStore(String passwordStore) {
		this.passwordStore = passwordStore;
	}

	public String getPasswordKey() {
		return passwordKey;
	}

	public void setPasswordKey(String passwordKey) {
		this.passwordKey = passwordKey;
	}		
}
