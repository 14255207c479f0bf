/*
 * Scenario element for a role, identified beside its ID by an alias that also keys its named
 * reference; Credential and SecGroup refer to roles through such references.
 */
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementImpl;

public class Role extends ScenarioElementImpl {
	
	public final static String TYPE_NAME = "Role";
	
	private String alias;
	
	public Role(String processSenarioID, long ID) {
		super(processSenarioID, ID);
		// The default alias joins the type name and the ID with an underscore, e.g. ID 3 gives
		// "Role_3".
		alias = getType() + "_" + ID;
	}
	
	
	public Role(String processSenarioID, long ID, String alias) {
		super(processSenarioID, ID);
		this.alias = alias;
	}
	
	@Override
	public String getAlternateID() {
		return alias;
	}
	
	@Override
	public NamedReference<Role> getNamedReference() {
		return new NamedReference<>(getProcessScenarioID(), alias);
	}
	
	@Override
	public Reference<Role> getReference() {
		return new Reference<Role>(this);
	}
	
	@Override
	public String getType() {
		return TYPE_NAME;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
