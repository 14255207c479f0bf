package emds.epi.impl.modell.type;

import emds.epi.decl.modell.EntryDescriptor;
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
 * The environment type finder reads the configured environment types and makes
 * them available during runtime.
 */
public class EnvironmentTypeFinder {
	/**
     * logger for warings and error
     */
    private static Logger logger = Logger.getLogger("emds.epi");
    /**
     * resource name for environment entry descriptions
     */
    static final String environmentTypesFilename = "config/environment_types.xml";
    
    /**
     * list of all loaded entry descriptors
     */
    private List<EntryDescriptor> entryDescriptors = new ArrayList<EntryDescriptor>(16);

    /**
     * private constructor for this singleton
     */
    private EnvironmentTypeFinder() {
    	// Every matching resource is parsed once, while the singleton is being created.
    	loadEntryDescriptors();
    }
    /**
     * singleton instance
     */
    private static EnvironmentTypeFinder instance = null;
    /**
     * returns singleton instance
     * 
     * @return singleton instance
     */
    public static EnvironmentTypeFinder getInstance() {
        // The first call performs the full resource scan.
        if (instance == null) {
            instance = new EnvironmentTypeFinder();
        }
        return instance;
    }
 
    /**
     * collects all resource with name =config/environment_types.xml and puts all
     * entryDefinitions found into a sorted list
     */
    private void loadEntryDescriptors() {
        
    	//First : Find the resources in the classpath
    	ClasspathResourceFinder.findRessources(environmentTypesFilename, new ClasspathResourceFinder.RessourceHook() {
			
			@Override
			public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
				// Classpath and extension resources feed the same list. Names are not
				// de-duplicated, so several entries can share one name.
				loadEntryDescriptors(classLoader, input);
			}
		
		});
    	
    	//Second : Find the resources in the extension point directories
    	ClasspathResourceFinder.findRessourcesExt(environmentTypesFilename, new ClasspathResourceFinder.RessourceHook() {
			
			@Override
			public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
				loadEntryDescriptors(classLoader, input);
			}
		
		});
    	
    	// Entries are ordered by their localized display name. getEnvironmentDescriptors returns
    	// this order, and lookups return the first match in it.
    	Collections.sort(entryDescriptors, new Comparator<EntryDescriptor>() {
			public int compare(EntryDescriptor o1, EntryDescriptor o2) {
				return o1.getDisplayName().compareTo(o2.getDisplayName());
			}
		});
    }

    /**
     * Loads Environment Entry Descriptors
     * @param data a InputStream containing XML data in environment description format 
     */
    private void loadEntryDescriptors(ClassLoader owningClasLoader, final InputStream data) {
        try {
        	BufferedInputStream bis = new BufferedInputStream(data);
            XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
        	XMLStreamReader reader = factory.createXMLStreamReader(bis);
        	int eventType;
    		
    		eventType = reader.nextTag();
    		
    		// If the root is not environment_entry_types, require throws, and the whole resource
    		// is logged and skipped.
    		reader.require(XMLStreamConstants.START_ELEMENT, null, "environment_entry_types");			
    		eventType = reader.nextTag();
            
    		while(eventType == XMLStreamConstants.START_ELEMENT){
    			//we are in entry_type tag
    			reader.require(XMLStreamConstants.START_ELEMENT, null, "entry_type");
    			
    			String entryName = reader.getAttributeValue(null, "name");   

    			String dialogClass = reader.getAttributeValue(null, "dialogclass");
    			String configurationClass = reader.getAttributeValue(null, "configurationclass");
    			String implementingClass = reader.getAttributeValue(null, "connectionfactory");
    			// The attribute here is "displayName", in camel case, unlike "displayname" for
    			// channels. There is no fallback to the entry name: a missing value stays null and
    			// an empty one stays empty.
    			String displayName = reader.getAttributeValue(null, "displayName");
    			if (displayName!=null && displayName.length()>0)
    	        	displayName = LocalizedStringRepository.get(displayName);
    			String validator = reader.getAttributeValue(null, "validator");
    			String xaFactory = reader.getAttributeValue(null, "xaconnectionfactory");	    			
    			
    			// Every entry is added, even when its name repeats one already loaded.
    			EntryDescriptor descriptor = new EntryDescriptor(owningClasLoader, entryName, dialogClass, configurationClass, implementingClass, displayName, validator,xaFactory);
	                 
    			entryDescriptors.add(descriptor);
    			// An entry_type element must have no child elements. One nextTag has to land on
    			// its own end tag, otherwise require throws.
    			eventType = reader.nextTag();
				reader.require(XMLStreamConstants.END_ELEMENT, null, "entry_type");
				eventType = reader.nextTag();
    		}			
    		//we are still in environment_entry_types tag
			reader.require(XMLStreamConstants.END_ELEMENT, null, "environment_entry_types");		

			bis.close();
		}catch(IOException ioe){
			// Entries read before the failure remain in the list, and the other resources are
			// still loaded.
			logger.log(Level.SEVERE,LocalizedStringRepository.get("exception.error_while_loading_entry_descriptions"),ioe);

		} catch (XMLStreamException xse) {
			logger.log(Level.SEVERE,LocalizedStringRepository.get("exception.error_while_loading_entry_descriptions"),xse);
		}
    }

    /**
     * gets all environment entry descriptors
     * 
     * @return all environment entry descriptors
     */
    public EntryDescriptor[] getEnvironmentDescriptors()
    {
    	// A new array is returned on each call, so changing it does not affect the list.
    	int cnt = entryDescriptors.size();
    	return entryDescriptors.toArray(new EntryDescriptor[cnt]);
    }
    
    /**
     * gets an EntryDescriptor of the configured types by its name
     * @param entryTypeName the name of the Entry type
     * @return configured EntryDescriptor matching the given name. Null when no EntryDecriptor matching the name is found.
     */
    public EntryDescriptor lookupEnvironmentDescriptor(String entryTypeName)
    {
    	// This returns the first match in display-name order. Later entries with the same name are
    	// never returned.
    	for(EntryDescriptor desc: entryDescriptors){
    		if(desc.getName().equals(entryTypeName)){
    			return desc;
    		}
    	}
        return null;
    }
}
