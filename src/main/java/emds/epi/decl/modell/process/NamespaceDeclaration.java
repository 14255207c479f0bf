package emds.epi.decl.modell.process;

/**
 * A namespace prefix declaration of a scenario element (process elements, service mappings):
 * the scenario files store it under this class name; it is the mapping's
 * {@link emds.mapping.type.NamespaceDeclaration}.
 */
public class NamespaceDeclaration extends emds.mapping.type.NamespaceDeclaration
{
    /**
     * @param prefix the prefix.
     * @param namespaceURI the namespace URI.
     */
    public NamespaceDeclaration(String prefix, String namespaceURI)
    {
        super(prefix, namespaceURI);
    }
}
