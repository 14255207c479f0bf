/*
 * Models a scenario element for a login identity. It holds a set of authentication methods, each
 * found by its type name, plus references to roles and security groups given by alias. The alias
 * serves both as the alternate ID and as the key of the named reference. getNamedReferences hands
 * out the raw role and group references, while getReferenceElements passes them to AliasResolver
 * together with the scenario.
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

public class Credential extends ScenarioElementImpl {
	
	public final static String TYPE_NAME = "Credential";
	
	private String identifier;
	/**
	 * Stays -1 until a credential type is set.
	 */
	private int type = -1;

	private String alias;

	/**
	 * Contains the {@link Authentication} methods
	 */
	private Set<Authentication> authMethods = new HashSet<>();

	private Set<NamedReference<Role>> roles = new HashSet<>();
	
	private Set<NamedReference<SecGroup>> groups = new HashSet<>();

	
	public Credential(String processSenarioID, long ID) {
		super(processSenarioID, ID);
		// The default alias joins the type name and the ID, e.g. ID 7 gives "Credential_7".
		alias = getType() + "_" + ID;
	}
		
	public Credential(String processSenarioID, long ID, String alias) {
		super(processSenarioID, ID);
		this.alias = alias;
	}	
	
	@Override
	public void assignNewLocalId(long ID) {
		super.assignNewLocalId(ID);
		// Unlike in the constructor, the alias becomes the bare number, e.g. 42 rather than
		// "Credential_42".
		alias = ""+ID;
	}
	
	@Override
	public String getAlternateID() {
		return alias;
	}
	
	@Override
	public NamedReference<Credential> getNamedReference() {
		return new NamedReference<>(getProcessScenarioID(), alias);
	}
	
	@Override
	public String toString() {
		return getName();
	}
		
	/**
	 * Return the given {@link Authentication} method, or null if not found	
	 * @param type
	 * @return
	 */
	public Authentication getAuthentication(String type) {
		// Linear scan; since the set holds at most one method per type name, the first match is
		// the only one.
		for (Authentication am : authMethods) {
			if (am.getAuthType().equals(type)) {
				return am;
			}
		}
		return null;
	}

	public Set<Authentication> getAuthMethods() {
		return authMethods;
	}

	public void setAuthMethods(Set<Authentication> authMethods) {
		// The given set is kept by reference, not copied, so later changes the caller makes to it
		// show here.
		this.authMethods = authMethods;
	}

	public int getCredentialType() {
		return type;
	}

	public void setCredentialType(int type) {
		this.type = type;
	}
	
	@Override
	public Reference<Credential> getReference() {
		return new Reference<Credential>(this);
	}	
	
	@Override
	public String getType() {
		return TYPE_NAME;
	}
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		AliasResolver.resolveAliases(scenario, Role.class, roles, referenceList);
		AliasResolver.resolveAliases(scenario, SecGroup.class, groups, referenceList);
	}	
	
	@Override
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		referenceList.addAll(roles);
		referenceList.addAll(groups);
	}

	public Set<NamedReference<Role>> getRoles() {
		return roles;
	}

	public void setRoles(Set<NamedReference<Role>> roles) {
		this.roles = roles;
	}
	

	public Set<NamedReference<SecGroup>> getGroups() {
		return groups;
	}

	public void setGroups(Set<NamedReference<SecGroup>> groups) {
		this.groups = groups;
	}	
}
