package emds.epi.decl.partner;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import java.util.List;

/**
 * This service provide the methods to manage the master partner data. which are
 * the business objects, partners and partner scenarios.
 * <ul>
 * <li>Manage the master data
 * <li>Manage the mapping definition
 * <li>Manage the scenario data
 * </ul>
 * 
 * 
 */
public interface PartnerMasterDataService extends Service {

	/**
	 * Partner.getPartnerData looks the service up with the same string literal, so renaming it
	 * needs both places changed. readPartnerData takes a primitive long, so the caller must check
	 * the ID for null first, because unboxing null throws NullPointerException. Every method
	 * reports failures as the checked EpiBaseException.
	 */
	public static final String NAME = "PartnerMasterDataService";

	/**
	 * Reads all business objects.
	 * 
	 * @return
	 */
	public List<BusinessObject> readBusinessObjects() throws EpiBaseException;

	/**
	 * Adds an business object to the business objects.
	 * 
	 * @param businessObject
	 * @throws EpiBaseException
	 */
	public void addBusinessObject(BusinessObject businessObject) throws EpiBaseException;

	/**
	 * Deletes a business object
	 * 
	 * @param businessObject
	 * @throws EpiBaseException
	 */
	public void removeBusinessObject(BusinessObject businessObject) throws EpiBaseException;

	/**
	 * Saves / edits an updated business object.
	 * 
	 * @param businessObject
	 * @throws EpiBaseException
	 */
	public void saveBusinessObject(BusinessObject businessObject) throws EpiBaseException;

	/**
	 * Returns all partner scenarios.
	 * 
	 * @return
	 * @throws EpiBaseException
	 */
	public List<PartnerScenario> readPartnerScenarios() throws EpiBaseException;

	/**
	 * Returns all partners.
	 * 
	 * @return
	 * @throws EpiBaseException
	 */
	public List<Partner> readPartner() throws EpiBaseException;

	/**
	 * Adds a Partner to the database.<br>
	 * 
	 * @param partner
	 * @throws EpiBaseException
	 */
	public void addPartner(Partner partner) throws EpiBaseException;

	/**
	 * Removes a partner and all deependign abonements from database and cache.<br>
	 * This method must be clean up all relations to the partner.
	 * 
	 * @param partner
	 * @throws EpiBaseException
	 */
	public void removePartner(Partner partner) throws EpiBaseException;

	/**
	 * Saves / edits a {@link Partner}.
	 * 
	 * @param partner
	 * @throws EpiBaseException
	 */
	public void savePartner(Partner partner) throws EpiBaseException;

	/**
	 * Adds a partner scenario to the database. This method doesn't add any
	 * partners. a partner scneario is like a template.
	 * 
	 * @param partnerScenario
	 * @throws EpiBaseException
	 */
	public void addPartnerScenario(PartnerScenario partnerScenario) throws EpiBaseException;

	/**
	 * Deletes a partnerscenario from the database. All data which are dependign
	 * to this partner scenario will be deleted as well.
	 * 
	 * @param partnerScenario
	 * @throws EpiBaseException
	 */
	public void removePartnerScenario(PartnerScenario partnerScenario) throws EpiBaseException;

	/**
	 * Saves / edits a PartnerScenario in the database.
	 * 
	 * @param partnerScenario
	 * @throws EpiBaseException
	 */
	public void savePartnerScenario(PartnerScenario partnerScenario) throws EpiBaseException;

	/**
	 * Reads the partner data for the partner.
	 * 
	 * @param partnerId
	 * @return
	 * @throws EpiBaseException
	 */
	public PartnerData readPartnerData(long partnerId) throws EpiBaseException;

	/**
	 * Returns the scenario data for a partner scenario.
	 * 
	 * @param partnerScenarioId
	 * @return
	 * @throws EpiBaseException
	 */
	public PartnerScenarioData readPartnerScenarioData(String partnerScenarioId) throws EpiBaseException;
}
