package emds.epi.decl.partner;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import java.util.List;

/**
 * Service for finding the subscribers of a partner type and business object, and for resolving
 * business object names per system. NAME is the key the service is registered under.
 */
public interface PartnerService extends Service {
	/**
	 * Identifier des Services
	 */
	public static final String NAME = "PartnerService";

	/**
	 * liefert alle Abonnenten für den partnerType
	 * @param partnerType partnerType ( ABC )
	 * @param businessObj  Fachliches Objekt A/B
	 * @return Abonnenten zum Szenario oder null
	 * @throws EpiBaseException 
	 */
	public List<BOReceiver> findAllAbonments(String partnerType, String businessObj) throws EpiBaseException; 


	/**
	 * liefert den eindeutigen Namen des Geschäftsobjektes des Partner Systems
	 * 
	 * @param direction "in" / "out" / null ( bidirektional )
	 * @param system Sendendes System
	 * @param businessObjectName Name des Geschäftsobjekt
	 * @return Name
	 */
	public String resolveNameMapping( String direction, String system, String businessObjectName ) throws EpiBaseException;
}
