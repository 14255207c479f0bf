package emds.epi.impl.modell.type;

import emds.epi.decl.modell.ChannelDescriptor;
import emds.util.ClasspathResourceFinder;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The Channel Type Finder searches for resources declaring endpoint descriptions and
 * loads these resources for lookup during runtime.
 */


public class ChannelTypeFinder {
    /**
     * logger for warnings and error
     */
    private static Logger logger = Logger.getLogger("emds.epi");
    /**
     * resource name for adapter descriptions
     */
    static final String adapterTypesFilename = "config/adapter_description.xml";
    /**
     * list of all loaded ChannelDescriptors
     */
    private List<ChannelDescriptor> channelDescriptors = new ArrayList<ChannelDescriptor>(16);
    /**
     * private constructor for this singleton
     */
    private ChannelTypeFinder() {
        // All matching resources are read once, while the singleton is being created.
        loadChannelDescriptors();
    }
    /**
     * singleton instance
     */
    private static ChannelTypeFinder instance = null;
    /**
     * returns singleton instance
     * 
     * @return singleton instance
     */
    public static ChannelTypeFinder getInstance() {
        // The first call triggers the full resource scan and parse. Later calls return the same
        // list.
        if (instance == null) {
            instance = new ChannelTypeFinder();
        }
        return instance;
    }
    
    /**
     * collects all resource with name =config/adapter_description.xml and puts all
     * ChannelDescriptors found into a sorted list
     */
    private void loadChannelDescriptors() {
        //First : Find the resources in the classpath
    	ClasspathResourceFinder.findRessources(adapterTypesFilename, new ClasspathResourceFinder.RessourceHook() {
			@Override
			public void onRessuourceFound(ClassLoader classLoader,
					URL resourceURL, InputStream input) {
				// Classpath resources are read before extension directories. Because a name that
				// is already loaded is not added again, a classpath descriptor wins over an
				// extension descriptor of the same name.
				loadChannelDescriptors(false, classLoader, input);
			}
		});
        
        //Second : Find the resources in the extension point directories
    	ClasspathResourceFinder.findRessourcesExt(adapterTypesFilename, new ClasspathResourceFinder.RessourceHook() {
			@Override
			public void onRessuourceFound(ClassLoader classLoader,
					URL resourceURL, InputStream input) {
				// Descriptors from extension directories are flagged as external.
				loadChannelDescriptors(true, classLoader, input);
			}
		});
    	
    	// Sorting happens once, after both sources are loaded. getConfiguredChannelTypes returns
    	// this order; lookups do not depend on it.
    	Collections.sort(channelDescriptors, new Comparator<ChannelDescriptor>() {
			@Override
			public int compare(ChannelDescriptor arg0, ChannelDescriptor arg1) {
				return arg0.getLongDisplayName().compareTo(arg1.getLongDisplayName());
			}
		});
    }

    /**
     * Loads external and internal channel descriptors
     * @param classLoader the classLoader providing resources for the ChannelDescriptors
     * @param data a InputStream containing XML data in adapter description format 
     */
    private void loadChannelDescriptors(boolean isExternal, ClassLoader classLoader,final InputStream data) {
        try {
        	BufferedInputStream bis = new BufferedInputStream(data);
            XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
        	XMLStreamReader reader = factory.createXMLStreamReader(bis);
        	int eventType;
    		
    		// nextTag skips the prolog, whitespace and comments. If the root is not
    		// channel_description, require throws, and the whole resource is logged and skipped.
    		eventType = reader.nextTag();
    		reader.require(XMLStreamConstants.START_ELEMENT, null, "channel_description");			
    		eventType = reader.nextTag();
            
    		
    		// Reading continues until the closing tag of the root is reached.
    		while(eventType == XMLStreamConstants.START_ELEMENT){
    			//we are in channel_descriptor tag
    			reader.require(XMLStreamConstants.START_ELEMENT, null, "channel_descriptor");
    			
    			ChannelDescriptorImpl descriptor = new ChannelDescriptorImpl(isExternal, classLoader, reader);
    			// The first descriptor with a given name is kept, and later ones with that name
    			// are dropped. The duplicate's child elements are still consumed below.
    			if (lookupChannelType(descriptor.getName())==null) {
	                channelDescriptors.add(descriptor);
	            }
    			
    			eventType = reader.nextTag();
    			// Only client and server children are accepted, and each must contain no child
    			// elements. Any other child leaves the reader on an end tag that is not
    			// channel_descriptor, so the require below throws.
    			while(eventType == XMLStreamConstants.START_ELEMENT){
    				String tagname = reader.getLocalName();
					if(tagname.equals("client") || tagname.equals("server")){
    					//skip all internal data; always skip to next end element
    					eventType = reader.nextTag();
     	    			reader.require(XMLStreamConstants.END_ELEMENT, null, tagname);
    				}
    				eventType = reader.nextTag();
    			}

    			reader.require(XMLStreamConstants.END_ELEMENT, null, "channel_descriptor");
    			eventType = reader.nextTag();
    		}
    		//we are still in channel_description tag
			reader.require(XMLStreamConstants.END_ELEMENT, null, "channel_description");

			bis.close();
		}catch (IOException ioe) {
			// Descriptors added before the error stay in the list, and the remaining resources are
			// still processed.
			logger.log(Level.SEVERE,LocalizedStringRepository.get("exception.error_while_loading_adapter_descriptions"),ioe);
        } catch (XMLStreamException xse) {
			logger.log(Level.SEVERE,LocalizedStringRepository.get("exception.error_while_loading_adapter_descriptions"),xse);
		}
    }

    /**
     * gets all channel descriptors that are not deprecated
     * 
     * @return all channel descriptors that are not deprecated
     */
    public ChannelDescriptor[] getConfiguredChannelTypes()
    {
    	// The first pass counts entries so the array can be sized exactly. Deprecated descriptors
    	// stay in the list and are still found by lookupChannelType.
    	int cnt = 0;
    	for(ChannelDescriptor desc : channelDescriptors){
    		if(!desc.isDeprecated()){
    			cnt++;
    		}
    	}
    	ChannelDescriptor[] result = new ChannelDescriptor[cnt];
    	int idx = 0;
    	for(ChannelDescriptor desc: channelDescriptors){
    		if(!desc.isDeprecated()){
    			result[idx++]=desc;
    		}
    	}
    	return result;
    }
    
    /**
     * gets a ChannelDescriptor by its name
     * @param channelTypeName the name of the Channel type
     * @return configured ChannelDescriptor matching the given name. Null when no ChannelDecriptor matching the name is found.
     */
    public ChannelDescriptor lookupChannelType(String channelTypeName)
    {
    	for(ChannelDescriptor desc:channelDescriptors){
    		// This is a linear scan over the sorted list and returns the first match, including
    		// deprecated descriptors.
    		if(desc.getName().equals(channelTypeName)){
    			return desc;
    		}
    	}
    	return null;
    }
}
