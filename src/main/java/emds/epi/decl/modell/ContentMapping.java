package emds.epi.decl.modell;

/**
 * This class is storing a mapping definition to transform a EPI object to an other content and vice versa.
 */
public class ContentMapping extends ScenarioElementImpl {

    /**
     * Defaults to false and changes only through setImported.
     */
    private boolean isImported = false;
    private byte[] mappingDescription;

    public ContentMapping(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    /**
     * Registers a mapping instance.
     * 
     * @param mapping The mapping or null to remove the current mapping.
     */
    public void setMappingDefinition(byte[] mapping) {
        // The array is stored as given, not copied. Passing null clears the mapping.
        this.mappingDescription = mapping;
    }

    /**
     * Returns the mapping.
     * This might be the XML as byte array.
     * 
     * @return The mapping as XML.
     */
    public byte[] getMappingDefinition() {
        return mappingDescription;
    }

    @Override
    public Reference<ContentMapping> getReference() {
        return new Reference<ContentMapping>(this);
    }

    @Override
    public final String getType() {
        // getType is final, so every ContentMapping reports TYPE_NAME.
        return ContentMapping.TYPE_NAME;
    }
    public static final String TYPE_NAME = "ContentMapping";

    public boolean isImported() {
        return isImported;
    }

    public void setImported(boolean isImported) {
        this.isImported = isImported;
    }
    
    
}
