/*
 * Scenario element for a security group that bundles roles by named reference. Its alias acts as
 * the alternate ID and as the key of its own named reference, through which credentials refer to
 * it. getNamedReferences hands out the role references raw, and getReferenceElements passes them
 * with the scenario to AliasResolver.
 */
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementImpl;
import emds.epi.impl.modell.AliasResolver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecGroup extends ScenarioElementImpl {
	
	public final static String TYPE_NAME = "SecGroup";
	
	private Set<NamedReference<Role>> roles = new HashSet<>();
	
	private String alias;
	
	public SecGroup(String processSenarioID, long ID) {
		super(processSenarioID, ID);
		// The default alias joins the type name and the ID, e.g. ID 5 gives "SecGroup_5".
		alias = getType() + "_" + ID;
	}
	
	public SecGroup(String processSenarioID, long ID, String alias) {
		super(processSenarioID, ID);
		this.alias = alias;
	}	
	
	@Override
	public String getAlternateID() {
		return alias;
	}
	
	@Override
	public NamedReference<SecGroup> getNamedReference() {
		return new NamedReference<>(getProcessScenarioID(), alias);
	}
	
	@Override
	public Reference<SecGroup> getReference() {
		return new Reference<SecGroup>(this);
	}
	

	public Set<NamedReference<Role>> getRoles() {
		return roles;
	}
	
	public void setRoles(Set<NamedReference<Role>> roles) {
		// The given set is kept by reference, not copied.
		this.roles = roles;
	}	
	
	@Override
	public String getType() {
		return TYPE_NAME;
	}
	
	@Override
	public String toString() {
		return getName();
	}	
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		AliasResolver.resolveAliases(scenario, Role.class, roles, referenceList);
	}	
	
	@Override
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		// Appends to the caller's list without clearing it, so one list can gather references from
		// several elements.
		referenceList.addAll(roles);
	}
	
}
