/*
 * Pairs a reference to a scenario element with a role string; the no-argument constructor leaves
 * both null until the setters fill them.
 */
package emds.epi.decl.modell;

public class MediaLink {
	private Reference<?> scenarioElement;
	private String linkRole;
	
	public MediaLink () {
		
	}
	
	public MediaLink(Reference<?> scenarioElement, String linkRole) {
		this.scenarioElement = scenarioElement;
		this.linkRole = linkRole;
	}

	public Reference<?> getScenarioElement() {
		return scenarioElement;
	}
	public void setScenarioElement(Reference<?> scenarioElement) {
		this.scenarioElement = scenarioElement;
	}
	public String getLinkRole() {
		return linkRole;
	}
	public void setLinkRole(String linkRole) {
		this.linkRole = linkRole;
	}

}
