package emds.epi.decl.partner;

import javax.xml.namespace.QName;

/**
 * Collection of constants which are used from the views and execution engine for the partner.
 * 
 *
 */
public class PartnerConstants {

	/**
	 * QName equality compares only the namespace URI and the local part, so a prefix plays no role
	 * when matching this interface.
	 */
	public static final QName PARTNER_INTERFACE_DECL = new QName("urn:emds:partner", "interface");
	public static final String PARTNER_OPERATION_DECL = "dispatch";
	
	/**
	 * the namespace for the partner provider (mapping and description)
	 */
	public static final String NAMESPACE_PARTNER_PROVIDER = "urn:emds:partner:provider";
	
	/**
	 * This parameter contains the abonement identifier, that the service must process the message.
	 */
	public static final String PARAM_ABONEMENT = "ABONEMENT";
}
