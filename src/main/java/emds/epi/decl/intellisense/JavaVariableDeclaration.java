package emds.epi.decl.intellisense;

/**
 * A Java variable that is visible in a script context (name and Java type), offered by the
 * intellisense completion.
 */
public class JavaVariableDeclaration
{
    private final String name;
    private final Class<?> type;

    /**
     * @param name the variable name.
     * @param type the Java type of the variable.
     */
    public JavaVariableDeclaration(String name, Class<?> type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public Class<?> getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return type.getSimpleName() + " " + name;
    }
}
