/*
 * Holds descriptive data about a deployed scenario: identifier, name, description, deployment and
 * modification times, user, active flag, version, suspend mode, comment, group list and an
 * optional image. Identifier, name, description, times and user are fixed by the constructor; the
 * other fields can be changed through setters.
 */
package emds.epi.decl.modell;

import emds.epi.decl.server.deployment.data.ScenarioGroupData;

import java.util.Date;
import java.util.List;

public class ScenarioInfo {

	private String scenarioIdentifier;
	private String name;
	private String description;
	private Date deployedAt;
	private Date modifiedAt;
	private String userID;
	private boolean active;
	private String version;
	private int suspendMode;
	/**
	 * Not a constructor parameter, so it stays null until setImage is called.
	 */
	private byte[] image;
	private String comment;
	private List<ScenarioGroupData> groups;

	public ScenarioInfo(
			String scenarioIdentifier, String name, String description, 
			Date deployedAt, Date modiefiedAt, String userID, boolean active, 
			String version, int suspendMode, String comment, List<ScenarioGroupData> groups) {

		this.scenarioIdentifier = scenarioIdentifier;
		this.name = name;
		this.description = description;
		// The Date objects and the group list are stored as given and returned as the same objects
		// by the getters, so later changes to them show through this info.
		this.deployedAt = deployedAt;
		this.modifiedAt = modiefiedAt;
		this.userID = userID;
		this.active = active;
		this.version = version;
		this.suspendMode = suspendMode;
		this.comment = comment;
		this.groups = groups;
	}

	public String getScenarioIdentifier() {
		return scenarioIdentifier;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Date getDeployedAt() {
		return deployedAt;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public String getUserID() {
		return userID;
	}

	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public byte[] getImage() {
		return image;
	}
	
	public void setImage(byte[] image) {
		this.image = image;
	}

	public int getSuspendMode() {
		return suspendMode;
	}
	
	public void setSuspendMode(int suspendMode) {
		this.suspendMode = suspendMode;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	public List<ScenarioGroupData> getGroups() {
		return groups;
	}

	public void setGroups(List<ScenarioGroupData> groups) {
		this.groups = groups;
	}
}
