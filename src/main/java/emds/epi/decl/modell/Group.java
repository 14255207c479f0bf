/*
 * Models a named group of scenario elements whose member type is kept as a type name. A group
 * nested in a parent takes over the parent's member type. It can be removed from a scenario only
 * while the scenario counts no elements for its reference. It adds nothing to reference lists, and
 * changeReferences does nothing.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.InvalidOperationException;
import emds.util.LocalizedStringRepository;

import java.util.List;

public class Group<MemberType extends ScenarioElement> extends ScenarioElementImpl {

    public static final String TYPE_NAME = "Group";

    private String memberTypeName;

    public Group(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    public Group(String processSenarioID, long ID, String memberTypeName, String name) {
        super(processSenarioID, ID);
        this.memberTypeName = memberTypeName;
        this.name = name;
    }

    public String getMemberTypeName() {
        return memberTypeName;
    }

    public void setMemberTypeName(String memberTypeName) {
        this.memberTypeName = memberTypeName;
    }

    /**
     * Passes the parent's reference to the superclass, then overwrites any earlier member type
     * with the parent's, so nested groups share one member type.
     */
    public void setGroup(Group parentGroup) {
    	Reference<Group> groupRef = parentGroup.getReference();
    	super.setGroup(groupRef);
        this.memberTypeName = parentGroup.getMemberType();
    }

    @Override
    public final String getType() {
        return TYPE_NAME;
    }

    @Override
    public Reference<Group<MemberType>> getReference() {
        return new Reference<Group<MemberType>>(this);
    }

    /**
     * Throws NullPointerException if no member type was set, as happens after the two-argument
     * constructor.
     */
    public boolean hasMemberType(String typeName) {
        return this.memberTypeName.equals(typeName);
    }

    public String getMemberType() {
        return memberTypeName;
    }
    
    @Override
    public void onRemove(ProcessScenario scenario) throws EpiBaseException {
        super.onRemove(scenario);
        
        Reference<Group<MemberType>> groupRef = this.getReference();
        if (scenario.getElementCount(groupRef) > 0) {
            throw new InvalidOperationException(LocalizedStringRepository.get("exception.group_is_not_empty"));
        }
    }
    
    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        
    }

    /**
     * Does nothing, a group is always contained in this scenario. No changes have to be made.
     * @param scenarioIdentifier The name of the copy.
     */
    public void changeReferences(String scenarioIdentifier) {
    }
}
