/*
 * An ordered, growable list of attribute group members (attributes or attribute group references).
 * ContentDef uses it to hold the attributes of a type.
 */
package emds.epi.decl.modell.schema;

import java.util.ArrayList;
import java.util.List;

public class AttributeGroup extends AbstractAttributeGroup {
    /**
     * List of the members of the group
     */
    private final List<AttributeGroupMember> members = new ArrayList<AttributeGroupMember>(4);

    public boolean isEmpty() {
        return members.isEmpty();
    }


    public void addMember(AttributeGroupMember member) {
        members.add(member);
    }

    public List<AttributeGroupMember> getMembers() {
        // Returns the internal list, so changes made through it change the group and its isEmpty
        // result.
        return members;
    }
}
