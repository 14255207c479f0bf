/*
 * Holds a receiving partner's name, the abonement strings collected for it and its orchestration
 * node; all three are plain mutable state with no checks.
 */
package emds.epi.decl.partner;

import java.util.ArrayList;
import java.util.List;

/**
 * this class is a node in a orchestration tree.
 * 
 *
 */
public class BOReceiver {

	private String partnerName;

	/**
	 * List of abonements.
	 */
	private List<String> abonments = new ArrayList<String>();

	private String orchestraNode;

	public BOReceiver() {
	}

	public BOReceiver(String partnerName) {
		this.partnerName = partnerName;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	/**
	 * Returns the live list, so changes made by callers show up here.
	 */
	public List<String> getAbonments() {
		return abonments;
	}

	/**
	 * Appends without checking for null or duplicates.
	 */
	public void addAbonement(String abonement) {
		this.abonments.add(abonement);
	}

	public String getOrchestraNode() {
		return orchestraNode;
	}

	public void setOrchestraNode(String orchestraNode) {
		this.orchestraNode = orchestraNode;
	}
}
