/*
 * Holds a set of allowed cipher names, built from a Set or from a comma-separated string, and
 * rejects an authType that is not exactly in that set; getCiphers returns the names as an array.
 */
package emds.util.ssl;

import emds.util.LocalizedStringRepository;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateCipherCheck {
	private static Logger logger = Logger.getLogger("emds.runtime.security");
	private Set<String> cipherList;
	private String[] cipherArray;

	public CertificateCipherCheck(Set<String> cipherList) {
		this.cipherList = cipherList;
		this.cipherArray = cipherList.toArray(new String[cipherList.size()] );
	}

	public String[] getCiphers(){
		return cipherArray;
	}
	
	public CertificateCipherCheck(String ciphers){
		this.cipherArray = ciphers.split(",");
		this.cipherList = new HashSet<String>();
		for(int i = 0;i<this.cipherArray.length;i++){
			cipherArray[i] = cipherArray[i].trim();
		}
		// Example: "A, ,B" splits to ["A"," ","B"] and is trimmed to ["A","","B"]; only "A" and
		// "B" enter the set, while the array returned by getCiphers still holds the empty entry.
		for(String cipher:cipherArray){
			if(cipher.trim().length()>0)
				this.cipherList.add(cipher.trim());
		}
	}
	
	public void check(String authType) throws CertificateCheckException {
		if(!this.cipherList.contains(authType)){
			String msg = LocalizedStringRepository.get(
					"exception.the_given_cipher_{0}_is_not_in_the_list_of_allowed_cipers.", 
					authType);
			logger.log(Level.SEVERE, msg);
			throw new CertificateCheckException(msg);
		}
	}

	public String getName() {
		return getClass().getSimpleName();
	}
}
