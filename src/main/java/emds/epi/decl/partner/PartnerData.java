package emds.epi.decl.partner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the additional Partner information. This information
 * are separed, becouse they can be large.
 * 
 */
public class PartnerData implements Serializable, Cloneable {

	/**
	 * Change this only when the serialized form becomes incompatible, otherwise stored data can no
	 * longer be read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * database ID of the partner entity. The id identify this partner and the
	 * partner data.
	 */
	private Long ID;

	/**
	 * the blacklisted business objects.
	 */
	private List<BusinessObject> blacklist = new ArrayList<BusinessObject>();

	/**
	 * list of all abonements
	 */
	private List<PartnerAbonement> abonements = new ArrayList<PartnerAbonement>();

	/**
	 * All name mappings for the partner.
	 */
	private List<NameMappingGroup> nameMappings = new ArrayList<NameMappingGroup>();

	/**
	 * the serialized scenario.
	 */
	private byte[] scenarioData;

	/**
	 * @return the blacklist
	 */
	public List<BusinessObject> getBlacklist() {
		// Returns the live list; Partner.getBlacklist hands it out unchanged.
		return blacklist;
	}

	/**
	 * @param blacklist
	 *            the blacklist to set
	 */
	public void setBlacklist(List<BusinessObject> blacklist) {
		// Keeps the reference as given, null included.
		this.blacklist = blacklist;
	}

	/**
	 * @return the abonements
	 */
	public List<PartnerAbonement> getAbonements() {
		return abonements;
	}

	/**
	 * @param abonements
	 *            the abonements to set
	 */
	public void setAbonements(List<PartnerAbonement> abonements) {
		this.abonements = abonements;
	}

	/**
	 * @return the nameMappings
	 */
	public List<NameMappingGroup> getNameMappings() {
		return nameMappings;
	}

	/**
	 * @param nameMappings
	 *            the nameMappings to set
	 */
	public void setNameMappings(List<NameMappingGroup> nameMappings) {
		this.nameMappings = nameMappings;
	}

	/**
	 * Creates a new partner data instance.
	 * 
	 * @param id
	 * @param scenarioData
	 */
	public PartnerData(Long id, byte[] scenarioData) {
		// Sets only the ID and the scenario data. The three lists start empty, never null.
		setID(id);
		setScenarioData(scenarioData);
	}

	/**
	 * Leaves the ID and scenario data null. Partner.getPartnerData uses this constructor for
	 * partners without an ID.
	 */
	public PartnerData() {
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
	 * @return the scenarioData
	 */
	public byte[] getScenarioData() {
		// Returned without copying, so writing into the array changes this data. Partner.clone
		// copies it element by element.
		return scenarioData;
	}

	/**
	 * @param scenarioData
	 *            the scenarioData to set
	 */
	public void setScenarioData(byte[] scenarioData) {
		// The array is kept as given, not copied.
		this.scenarioData = scenarioData;
	}
}
