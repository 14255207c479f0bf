package emds.epi.decl.partner;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a partner of a scenario. You can imagine a
 * partner as an external service.<br/>
 * It uses a partner scenario.
 * 
 *
 */
public class Partner implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * database ID
	 */
	private Long ID;

	/**
	 * This value identified the partner node within a scenario.
	 */
	private String targetIdentifier;
	
	private String name;
	private String description;

	private String partnerArt;
	private String partnerScenarioID;
	private String partnerRevision;

	private boolean ignoreMissingBO;
	
	/**
	 * All removed abonements which are not saved in the database. So they must be removed in the database
	 */
	private List<PartnerAbonement>deletedAbo = new ArrayList<PartnerAbonement>();
	
	/**
	 * All deleted mapping groups which are not saved in the database. So they must be removed in the database
	 */
	private List<NameMappingGroup>deletedMappings = new ArrayList<NameMappingGroup>();
	
	
	/**
	 * The modification flag that tells that this partner is edited since it was opened.
	 */
	private boolean modified  = false;
	
	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean isModified) {
		this.modified = isModified;
	}
	
	/**
	 * The lazily loaded partner data; null until it is loaded.
	 */
	private PartnerData partnerData = null;
	
	public Partner() {
	}

	/**
	 * @return the iD
	 */
	public Long getID() {
		return ID;
	}

	/**
	 * @param iD
	 *            the iD to set
	 */
	public void setID(Long iD) {
		ID = iD;
	}

	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the ignoreMissingBO
	 */
	public boolean isIgnoreMissingBO() {
		return ignoreMissingBO;
	}

	/**
	 * @param ignoreMissingBO
	 *            the ignoreMissingBO to set
	 */
	public void setIgnoreMissingBO(boolean ignoreMissingBO) {
		this.ignoreMissingBO = ignoreMissingBO;
	}

	/**
	 * @return the blacklist
	 */
	public List<BusinessObject> getBlacklist() {
		return getPartnerData().getBlacklist();
	}

	/**
	 * @param blacklist
	 *            the blacklist to set
	 */
	public void setBlacklist(List<BusinessObject> blacklist) {
		getPartnerData().setBlacklist(blacklist);
	}

	@Override
	public String toString() {
		PartnerModell pm = PartnerModell.getInstance();
		String revision="";
		PartnerScenario pScenario = pm.getPartnerScenario(partnerScenarioID);
		if(pScenario!=null && pScenario.getRevisionId()!=null && !pScenario.getRevisionId().equals(partnerRevision)){
			// not actual revision
			if(!isModified()){
				revision="*> ";
			}
			
		}
		return revision+name + " (" + (description == null || description.isEmpty() ? partnerArt : description) + ")";
	}

	public byte[] getScenarioData() {
		return getPartnerData().getScenarioData();
	}

	public void setScenarioData(byte[] scenarioData) {
		getPartnerData().setScenarioData(scenarioData);
	}

	/**
	 * @param abonement
	 */
	public void deleteAbonement(PartnerAbonement abonement) {
		deletedAbo.add(abonement);
		getPartnerData().getAbonements().remove(abonement);
	}

	/**
	 * gets the list with all deleted abonements. the internal set will be resettet.
	 * @return
	 */
	public List<PartnerAbonement>getAndRestDeletedAbo(){
		List<PartnerAbonement> result  = deletedAbo;
		deletedAbo = new ArrayList<PartnerAbonement>();
		return result;
	}
	
	/**
	 * @return the abonements
	 */
	public List<PartnerAbonement> getAbonements() {
		return getPartnerData().getAbonements();
	}

	/**
	 * @param abonements
	 *            the abonements to set
	 */
	public void setAbonements(List<PartnerAbonement> abonements) {
		getPartnerData().setAbonements(abonements);
	}

	public String getTargetIdentifier() {
		return targetIdentifier;
	}

	public void setTargetIdentifier(String targetIdentifier) {
		this.targetIdentifier = targetIdentifier;
	}
	public String getPartnerScenarioID() {
		return partnerScenarioID;
	}

	public void setPartnerScenarioID(String partnerScenarioID) {
		this.partnerScenarioID = partnerScenarioID;
	}

	/**
	 * Defines the type of the partner.
	 * @return the partnerArt
	 */
	public String getPartnerArt() {
		return partnerArt;
	}

	/**
	 * sets the partner type.
	 * 
	 * @param partnerArt
	 *            the partnerArt to set
	 */
	public void setPartnerArt(String partnerArt) {
		this.partnerArt = partnerArt;
	}

	@Override
	public Partner clone() throws CloneNotSupportedException {
		Partner partner = (Partner)super.clone();
		partner.partnerData = new PartnerData(getPartnerData().getID(), null);
		partner.setBlacklist(new ArrayList<BusinessObject>(getBlacklist()));
		partner.setAbonements(new ArrayList<PartnerAbonement>(getAbonements()));
		partner.setNameMappings(new ArrayList<NameMappingGroup>(getNameMappings()));
		partner.deletedAbo = new ArrayList<PartnerAbonement>(deletedAbo);
		partner.deletedMappings = new ArrayList<NameMappingGroup>(deletedMappings);
		byte[] newScenario = new byte[getPartnerData().getScenarioData().length];
		byte[] oldScenario = getPartnerData().getScenarioData();
		for(int i =0; i<oldScenario.length;i++){
			newScenario[i] = oldScenario[i];
		}
		partner.setScenarioData(newScenario);
		return partner;
	}

	/**
	 * @return the nameMappings
	 */
	public List<NameMappingGroup> getNameMappings() {
		return getPartnerData().getNameMappings();
	}

	/**
	 * deletes a name mapping group from the parner.
	 * @param mapping
	 */
	public void deleteNameMappingGroup(NameMappingGroup mapping){
		deletedMappings.add(mapping);
		getPartnerData().getNameMappings().remove(mapping);
	}
	
	/**
	 * @param nameMappings
	 *            the nameMappings to set
	 */
	public void setNameMappings(List<NameMappingGroup> nameMappings) {
		getPartnerData().setNameMappings(nameMappings);
	}

	/**
	 * gets the list with all deleted namemapping groups. the internal set will be resettet.
	 * @return
	 */
	public List<NameMappingGroup> getAndRestDeletedMappingGroup() {
		List<NameMappingGroup> result  = deletedMappings;
		deletedMappings = new ArrayList<NameMappingGroup>();
		return result;
	}

	public String getPartnerRevision() {
		return partnerRevision;
	}

	public void setPartnerRevision(String partnerRevision) {
		this.partnerRevision = partnerRevision;
	}

	/**
	 * Gets the partner data. If the data not exits they will be load.
	 * @return
	 */
	public PartnerData getPartnerData() {
		if(partnerData==null){
			
			// we have to load the partner data
			
			PartnerMasterDataService pms = (PartnerMasterDataService)ServiceRegistry.getServiceInstance("PartnerMasterDataService", PartnerMasterDataService.class);
			try {
				Long id = getID();
				partnerData = id!=null?pms.readPartnerData(id):new PartnerData(); 
			} catch (EpiBaseException e) {
				throw new RuntimeException(e);
			}
			
		}
		return partnerData;
	}

	/**
	 * removes the current cached partner data.
	 */
	public void deletePartnerData(){
		partnerData = null;
	}
}
