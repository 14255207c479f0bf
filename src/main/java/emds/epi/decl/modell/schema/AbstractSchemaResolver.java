package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.XMLSchema;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base of the resolvers that find the schema documents an XML schema includes or imports, by
 * namespace and schema location (in the scenario, in files, or both).
 */
public abstract class AbstractSchemaResolver
{
    /**
     * Checks that a resolved schema has the expected target namespace. A schema without target
     * namespace (a chameleon schema) fits every namespace; no expected namespace accepts every schema.
     *
     * @param schema the resolved schema.
     * @param namespaceURI the expected target namespace, or null.
     * @throws ConfigurationException if the schema's target namespace is another one.
     */
    public void checkNamespace(XMLSchema schema, String namespaceURI) throws ConfigurationException
    {
        if (schema == null || namespaceURI == null)
        {
            return;
        }
        String targetNamespace = schema.getTargetNamespace();
        if (targetNamespace == null || targetNamespace.length() == 0 || targetNamespace.equals(namespaceURI))
        {
            return;
        }
        throw new ConfigurationException("schema " + schema.getName() + " has the target namespace '"
                + targetNamespace + "', expected '" + namespaceURI + "'");
    }

    /**
     * Opens a schema document.
     *
     * @param namespaceURI the namespace of the schema, may be null.
     * @param schemaLocation the schema location.
     * @param baseURI the URI the location is relative to, may be null.
     * @return the content of the schema document.
     * @throws IOException if the document cannot be found or read.
     */
    protected abstract InputStream getInputStream(String namespaceURI, String schemaLocation, String baseURI)
            throws IOException;

    /**
     * Resolves a schema by namespace and location.
     *
     * @param baseURL the URL the location is relative to, may be null.
     * @param namespaceURI the expected target namespace, may be null.
     * @param schemaLocation the schema location, may be null.
     * @return the schema.
     * @throws IOException if the schema cannot be read.
     * @throws EpiBaseException if no fitting schema is found ({@link ConfigurationException}) or it is invalid.
     */
    public abstract XMLSchema resolveSchema(URL baseURL, String namespaceURI, String schemaLocation)
            throws IOException, EpiBaseException;
}
