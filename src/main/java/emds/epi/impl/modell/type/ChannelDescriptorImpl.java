package emds.epi.impl.modell.type;

import emds.epi.decl.modell.ChannelDescriptor;
import emds.util.LocalizedStringRepository;

import javax.xml.stream.XMLStreamReader;

/**
 * Implementation of channel descriptor. Loads channel information from given
 * xml resource.
 */
class ChannelDescriptorImpl extends ChannelDescriptor {
	
    /**
     * Creates a ChannelDescriptor from the attributes of the current channel_descriptor element
     */
    public ChannelDescriptorImpl(boolean isExternal, ClassLoader classLoader, XMLStreamReader reader) {
        
    	String reentrant;
        String ingoing;

        // Only the exact value "true" sets the flag. A missing attribute, "TRUE" or "yes" all
        // leave it false. The same rule applies to reentrant and ingoing below.
        deprecated = "true".equals(reader.getAttributeValue(null, "obsolete"));
        name = reader.getAttributeValue(null, "name");
        description = reader.getAttributeValue(null, "description");
        if(description!=null)
        	description = LocalizedStringRepository.get(description);
        adapterClass = reader.getAttributeValue(null, "adapterclass");
        displayClass = reader.getAttributeValue(null, "displayclass");
        configurationClass = reader.getAttributeValue(null, "configurationclass");
        validator = reader.getAttributeValue(null, "validator");
        documentationClass = reader.getAttributeValue(null, "documentationclass");
        reentrant = reader.getAttributeValue(null, "reentrant");
        ingoing = reader.getAttributeValue(null, "ingoing");
        isReentrant = "true".equals(reentrant);
        isIngoing = "true".equals(ingoing);
        displayName = reader.getAttributeValue(null, "displayname");
        smallIcon = reader.getAttributeValue(null, "smallIcon");
        bigIcon = reader.getAttributeValue(null, "bigIcon");
        
        owningClassLoader = classLoader;
        isExternalChannel = isExternal;
        	
        // A missing or empty displayname falls back to the raw, unlocalized name, which may itself
        // be null.
        if (displayName!=null && displayName.length()>0)
        	displayName = LocalizedStringRepository.get(displayName);
        else
        	displayName = name;
    }

    /**
     * returns the display name of the channel descriptor
     */
    @Override
    public  String getDisplayName() {
        return displayName;
    }
    
    /**
     * returns the display name of the channel descriptor, prefixed with the channel direction
     */
    @Override
    public String getLongDisplayName() {
        // Example: an ingoing descriptor named "x" gives "inbound channel, x". ChannelTypeFinder
        // sorts on this string, so inbound channels come before outbound ones.
        return (isIngoing?"inbound channel":"outbound channel")+ ", "+getDisplayName();
    }
    
    /**
     * return value of method getLongDisplayName()
     */
    @Override
    public String toString() {
    	return getLongDisplayName();
    }
}
