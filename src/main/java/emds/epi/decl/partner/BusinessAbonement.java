/*
 * Adds to a partner abonement a whitelist of business objects, starting empty.
 */
package emds.epi.decl.partner;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation for businessAbonements 
 * */
public class BusinessAbonement extends PartnerAbonement {

	private List<BusinessObject>whitelist = new ArrayList<BusinessObject>();
	public BusinessAbonement()
	{
		
	}
	public List<BusinessObject> getWhitelist() {
		return whitelist;
	}
	/**
	 * Stores the given list itself, null included.
	 */
	public void setWhitelist(List<BusinessObject> whitelist) {
		this.whitelist = whitelist;
	}
	
	
}
