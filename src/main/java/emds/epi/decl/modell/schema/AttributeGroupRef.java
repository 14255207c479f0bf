/*
 * Points to an attribute group by QName and can itself be a member of another attribute group.
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public class AttributeGroupRef extends AbstractAttributeGroup implements AttributeGroupMember, SchemaReference {
    private final QName name;

    public AttributeGroupRef(QName name) {
        this.name = name;
    }

    public QName getQName() {
        return name;
    }

}
