package emds.epi.decl.modell.schema;

/**
 * A named (global) simple or complex type definition of an XML schema.
 */
public class TypeDefinition extends ContentDef implements DefinedSchemaObject
{
    /** the name of the type. */
    private final String name;

    /**
     * @param name the name of the type.
     */
    public TypeDefinition(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getTypeName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "type " + name;
    }
}
