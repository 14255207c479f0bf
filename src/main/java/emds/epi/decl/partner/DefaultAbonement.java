package emds.epi.decl.partner;

/**
 * Representation for default abonements.
 * 
 * */
public class DefaultAbonement extends PartnerAbonement {

	/**
	 * Adds nothing to PartnerAbonement; only the runtime type differs.
	 */
	public DefaultAbonement ()
	{
		
	}
}
