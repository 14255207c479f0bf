package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import javax.xml.namespace.QName;

/*
 * A message property represents the properties known for a specific Message instance.
 * Note that properties for message instances can change over time.
 */
public interface MessageProperties {
    /** Defines if a message is structured binary and thus is able to produce the
     * two input streams header and content as streams.
     */
    public static final String PROP_STRUCTURED = "StructuredContentBinary";
    /**
     * Key of the property that holds the charset name for text content.
     */
    public static final String PROP_CONTENT_TEXT_CHARSET = "Charset";
    
    /**
     * Get all properties in a Map.
     * Note that as of interface definition, the returned object is immutable.
     * @return a map of properties as Map<String, String>.
     */
    public Map<String, String> getUnmodifieableMap();

    /** Append all properties to this existing properties.
     * Be aware that some existing properties could be overwritten.
     * @throws EpiBaseException if certain properties are set not being modifiable.
     */
    public void append(Map<String, String> newProps) throws EpiBaseException;

    /** Put a property. This will overwrite any existing entry with the same name.
     * @param name name of the property to be set
     * @param value value of the property
     * @throws EpiBaseException Exception if certain properties are set not being modifiable.
     */
    public void put(String name, String value) throws EpiBaseException;

    /** does message properties contain the property.
     * @param name name of the test property
     * @return true if present
     */
    public boolean containsKey(String name);

    /** Get value of property name.
     * @param name Name of the property whose value is required
     * @return - Value of property
     */
    public String get(String name);

    /** Remove property name.
     * @param name Name of the property to be removed
     * @throws EpiBaseException Exception if certain properties are removed, not being modifiable.
     */
    public void remove(String name) throws EpiBaseException;

    /**
     * Type of the message these properties belong to.
     */
    public QName getMessageType();
}
