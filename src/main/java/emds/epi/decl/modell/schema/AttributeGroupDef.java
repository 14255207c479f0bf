/*
 * An attribute group whose name is fixed at construction and is read through DefinedSchemaObject.
 */
package emds.epi.decl.modell.schema;

public class AttributeGroupDef extends AttributeGroup implements DefinedSchemaObject {
    /**
     * name of the group
     */
    private final String name;

    public AttributeGroupDef(String name) {
        this.name = name;
    }

	public String getName() {
        return name;
    }
}
