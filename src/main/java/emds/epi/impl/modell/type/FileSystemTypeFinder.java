/*
 * Loads file system and lock method descriptions from every resource named config/filesystems.xml
 * that findRessources reports, and serves lookups, factories and lock objects built from them.
 * Parsing walks the children of filesystem_types, handing lockMethod elements to readLockMethod
 * and any other element to readFileSystem, which append to two lists. File system factories, lock
 * managers and lock factories are created on demand from the class names in those descriptors and
 * cached in maps keyed by protocol or by protocol/lockMethodId. The lists exist only after the
 * constructor has run, so every use goes through getInstance first.
 */
package emds.epi.impl.modell.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.FileLockMethodDescriptor;
import emds.epi.decl.modell.FileSystemDescriptor;
import emds.epi.decl.server.landscape.FileLockFactory;
import emds.epi.decl.server.landscape.LockManager;
import emds.epi.impl.adapter.file.lock.LockMethodConfig;
import emds.epi.impl.landscapedirectory.FileSystemFactory;
import emds.epi.impl.landscapedirectory.LockFactoryHelper;
import emds.util.ClasspathResourceFinder;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The type finder for landscape file system defintions
 */
public class FileSystemTypeFinder {
	private static Logger logger = Logger.getLogger("emds.epi");
    static final String fileSystemTypesFilename = "config/filesystems.xml";
    /**
     * Both lists stay null until loadFileSystemDescriptorsDescriptors assigns them, which the
     * constructor does before getInstance returns.
     */
    private List<FileSystemDescriptor> fileSystemDescriptors;
    private List<FileLockMethodDescriptor> lockMethodDescriptors;

    /**
	 * Map to store the FileSystemFactory instances
	 */
	private Map<String,FileSystemFactory> factoryMap = new HashMap<String,FileSystemFactory>();

	/**
	 * Map to store the LockManager instances
	 */
	private Map<String,LockManager> lockManagerMap = new HashMap<String,LockManager>();

	/**
	 * Map to store the FileLockFactory instances
	 */
	private Map<String,FileLockFactory> lockFileFactoryMap = new HashMap<String,FileLockFactory>();


    /**
     * private constructor for this singleton
     */
    private FileSystemTypeFinder() {
    	// All resources are parsed once here, so a resource that appears later is not seen by this
    	// instance.
    	loadFileSystemDescriptorsDescriptors();
    }
    /**
     * singleton instance
     */
    private static FileSystemTypeFinder instance = null;
    /**
     * returns singleton instance
     * 
     * @return singleton instance
     */
    public static FileSystemTypeFinder getInstance() {
        // The instance is created on the first call, and that call pays for parsing every
        // resource.
        if (instance == null) {
            instance = new FileSystemTypeFinder();
        }
        return instance;
    }
 
    /**
     * collects all resource with name =config/filesystems.xml and puts all
     * descriptions found into the descriptor lists
     */
    private void loadFileSystemDescriptorsDescriptors() {
        // Fresh lists collect descriptors from all found resources in the order they are reported;
        // nothing is sorted afterwards, so lookups return the first match in that order.
        fileSystemDescriptors = new ArrayList<FileSystemDescriptor>();
        lockMethodDescriptors = new ArrayList<FileLockMethodDescriptor>();
        factoryMap.clear();
        lockManagerMap.clear();

    	// Only the input stream is used; the class loader and URL of each resource are ignored.
    	ClasspathResourceFinder.findRessources(fileSystemTypesFilename, new ClasspathResourceFinder.RessourceHook() {
			@Override
			public void onRessuourceFound(ClassLoader classLoader, URL url, InputStream inputstream) {
				loadFileSystemDescriptors(inputstream);				
			}
    	});
    }

    /**
     * Loads file system and lock method descriptors
     * @param data an InputStream containing XML data in file system description format 
     */
    private void loadFileSystemDescriptors(final InputStream data) {
        // An IOException or XMLStreamException is logged and swallowed, so descriptors read before
        // the error stay in the lists and the remaining resources are still loaded.
        try {
        	BufferedInputStream bis = new BufferedInputStream(data);
            XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
        	XMLStreamReader reader = factory.createXMLStreamReader(bis);
        	int eventType;
    		
    		// nextTag skips whitespace and comments to the root start tag, and require throws if
    		// the root is not filesystem_types.
    		eventType = reader.nextTag();
    		
    		reader.require(XMLStreamConstants.START_ELEMENT, null, "filesystem_types");			
    		eventType = reader.nextTag();
            
    		// Each read method leaves the reader on its own end element, so the nextTag below
    		// moves to the next sibling start tag or to the closing filesystem_types, which ends
    		// the loop.
    		while(eventType == XMLStreamConstants.START_ELEMENT){
    			//we are in a lockMethod or filesystem tag
    			if ("lockMethod".equals(reader.getLocalName())) readLockMethod(reader);
    			else readFileSystem(reader);
    			eventType = reader.nextTag();
    		}			
    		//we are still in filesystem_types tag
			reader.require(XMLStreamConstants.END_ELEMENT, null, "filesystem_types");		

			// The stream is closed here only on the success path.
			bis.close();
		}catch(IOException ioe){
			logger.log(Level.SEVERE,LocalizedStringRepository.get("exception.error_while_loading_serializer_type_descriptions"),ioe);

		} catch (XMLStreamException xse) {
			logger.log(Level.SEVERE,LocalizedStringRepository.get("exception.error_while_loading_serializer_type_descriptions"),xse);
		}
    }

    /**
     * A missing optional attribute stays null instead of being passed to the localization lookup.
     */
    private static String getLocalized(String key)
    {
    	if(key==null)
    		return null;
    	return LocalizedStringRepository.get(key);
    }
    
	private void readLockMethod(XMLStreamReader reader) throws XMLStreamException {
		reader.require(XMLStreamConstants.START_ELEMENT, null, "lockMethod");
		String ident = reader.getAttributeValue(null, "ident");
		String displayName = getLocalized(reader.getAttributeValue(null, "displayName"));
		String type = reader.getAttributeValue(null, "type");
		String description = getLocalized(reader.getAttributeValue(null, "description"));
		String configClassName = reader.getAttributeValue(null, "configClass");

		String editorClassName = reader.getAttributeValue(null, "editorClass");
		FileLockMethodDescriptor lockMethodDescriptor = new FileLockMethodDescriptor(ident, displayName, type, description, configClassName, editorClassName);
		
		// Each implementation child maps a comma-separated protocol list to one class name, e.g.
		// protocols="file,smb" with className="X" stores file→X and smb→X; split keeps spaces, so
		// "file, smb" would register " smb".
		int eventType = reader.nextTag();

		while(eventType == XMLStreamConstants.START_ELEMENT){
			reader.require(XMLStreamConstants.START_ELEMENT, null, "implementation");
			String protocols = reader.getAttributeValue(null, "protocols");
			String implementationClassName = reader.getAttributeValue(null, "className");
			// An implementation element may hold no child elements, because nextTag must land
			// directly on its end tag or require throws.
			eventType = reader.nextTag(); //end element
			reader.require(XMLStreamConstants.END_ELEMENT, null, "implementation");
			String[] protocolNames = protocols.split(",");
			for(String protocol : protocolNames){
                lockMethodDescriptor.putImplementationClassName(protocol, implementationClassName);
			}
			eventType = reader.nextTag();
		}			
		//we are still in lockMethod tag
		reader.require(XMLStreamConstants.END_ELEMENT, null, "lockMethod");
		lockMethodDescriptors.add(lockMethodDescriptor);
	}

	private void readFileSystem(XMLStreamReader reader) throws XMLStreamException {
		reader.require(XMLStreamConstants.START_ELEMENT, null, "filesystem");
		String protocol = reader.getAttributeValue(null, "name");   
		String desc = getLocalized(reader.getAttributeValue(null, "desc"));
		String prefix = reader.getAttributeValue(null, "prefix");
		String factoryClass = reader.getAttributeValue(null, "class");
		// Only the exact value "true" marks the default file system; a missing attribute or any
		// other value gives false.
		String defaultFs = reader.getAttributeValue(null, "default");
		FileSystemDescriptor fileSystemDescriptor = new FileSystemDescriptor(
				protocol, desc, prefix, factoryClass, defaultFs!=null?defaultFs.equals("true"):false); 

    	// A filesystem element must be empty of child elements for nextTag to reach its end tag.
    	reader.nextTag();
		reader.require(XMLStreamConstants.END_ELEMENT, null, "filesystem");
		fileSystemDescriptors.add(fileSystemDescriptor);
	}
    
    /**
     * @return all configured file system descriptors
     */
    public FileSystemDescriptor[] getFileSystemDescriptors() {
    	int cnt = fileSystemDescriptors.size();
    	// The array is sized exactly to the list, so the caller gets a new array and cannot alter
    	// the list through it.
    	return fileSystemDescriptors.toArray(new FileSystemDescriptor[cnt]);
	}

    /**
     * @return the cached or newly created factory for the protocol
     * @throws ConfigurationException 
     */
    public synchronized FileSystemFactory getFileSystemFactory( String protocol) throws ConfigurationException {
    	// A cached factory is returned without consulting the descriptor again; a null protocol is
    	// cached under the null key and resolves to the default file system.
    	if (factoryMap.containsKey(protocol)) return factoryMap.get(protocol);
    	FileSystemDescriptor descriptor = getFileSystem(protocol);
    	FileSystemFactory factory = null;
    	if (descriptor==null)
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.descriptor_for_filesystem_protocol_{0}_not_configured", new Object[]{protocol}));
		try {
			// The class is loaded through this class's own class loader, and newInstance needs a
			// public no-argument constructor; on failure nothing is cached, so a later call tries
			// again.
			factory = (FileSystemFactory) getClass().getClassLoader().loadClass(descriptor.getFactoryClass()).newInstance();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"FileConnectionFactory: Failed to load filesystem factory",e);
			throw new ConfigurationException(LocalizedStringRepository.get(
						"exception.failed_to_load_filesystem_factory_{0}", new Object[]{descriptor.getFactoryClass()}), e);
		}
		factoryMap.put(protocol, factory);
		return factory;
    }

    /**
     * @param protocol the protocol name ( null yields the default-fs)
     * @return the matching descriptor or null
     */
    public FileSystemDescriptor getFileSystem( String protocol) {
    	// With a null protocol the first descriptor flagged as default wins; otherwise the first
    	// descriptor whose protocol matches exactly, or null if none does.
    	if (protocol==null) {
			for(FileSystemDescriptor descriptor : fileSystemDescriptors){
				if (descriptor.isDefaultFileSystem()) return descriptor;
			}
		} else {
			for(FileSystemDescriptor descriptor : fileSystemDescriptors){
				if (descriptor.getProtocol().equals(protocol)) return descriptor;
			}			
		}
    	return null;
	}
    
    public List<FileLockMethodDescriptor> getLockMethods(String protocol){
    	List<FileLockMethodDescriptor> result = new ArrayList<FileLockMethodDescriptor>(4);
    	for (FileLockMethodDescriptor desc : lockMethodDescriptors) {
            // the generic lock file method is offered for every protocol
            if (desc.getIdent().equals("genericLockFile")) {
                result.add(desc);
            } else {
                // Any other lock method is offered only when it registered an implementation class
                // for this exact protocol.
                String implementationClassName = desc.lookupImplementationClassName(protocol);
                if (implementationClassName!=null){
                    result.add(desc);
                }
            }
    	}
    	return result;
    }
    
    public FileLockMethodDescriptor lookupFileLockMethod(String lockMethodId){
    	FileLockMethodDescriptor result = null;
    	for (FileLockMethodDescriptor desc : lockMethodDescriptors) {
    		// The first descriptor whose ident equals the id is returned; with no match the result
    		// stays null.
    		if (lockMethodId.equals(desc.getIdent())) {
    			return desc;
    		}
    	}
    	return result;
    }
    
    /** returns the locking manager for the protocol and lock method
     * @param protocol protocol this lock manager should work with
     * @param lockMethodId type of locking
     * @return the LockManager for the protocol, null if the lock method doesn't support content locking
     * @throws ConfigurationException
     */
    public LockManager getLockManager(String protocol, String lockMethodId) throws ConfigurationException {
    	// The cache key joins both values with a slash, e.g. "smb" and "x" give "smb/x"; a null
    	// protocol becomes "null/x" through string concatenation.
    	String key = protocol+'/'+lockMethodId;
    	LockManager lockManager = lockManagerMap.get(key);
    	// Only created managers are cached; when content locking is unsupported the null result is
    	// not stored, so the descriptor is checked again on each call.
    	if (lockManager!=null) return lockManager;

        FileLockMethodDescriptor lockMethodDescriptor=lookupFileLockMethod(lockMethodId);
        if (!lockMethodDescriptor.supportsContentLocking()) return null;  
    	// A lock method that supports content locking but has no implementation for this protocol
    	// is a configuration error.
    	String className = lockMethodDescriptor.lookupImplementationClassName(protocol);
        if (className == null) {
        	throw new ConfigurationException(LocalizedStringRepository.get("exception.invalid_lock_method_{0}_for_filesystem_{1}",new Object[]{lockMethodDescriptor.getDisplayName(),protocol} ));
        }
		try {
			// Loaded like the file system factory, through this class's class loader with a
			// no-argument constructor; a failure is logged and rethrown wrapped in a
			// ConfigurationException.
			lockManager = (LockManager) getClass().getClassLoader().loadClass(className).newInstance();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Failed to load LockManager",e);
			throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_load_lockmanager_class_{0}",new Object[]{className}), e);
		}
		lockManagerMap.put(key, lockManager);
		return lockManager;
    }
    
    /**Removes the file lock factory from internal cache.
     * @param protocol
     * @param lockMethodConfig
     */
    public void removeLockFactory(String protocol, LockMethodConfig lockMethodConfig ) {
    	// The key is built the same way as in getLockFactory, so this evicts exactly the factory
    	// cached there, and the next getLockFactory call creates a fresh one.
    	String lockMethodId = lockMethodConfig.getLockMethodId();
    	String key = protocol+'/'+lockMethodId;
    	lockFileFactoryMap.remove(key);
    }
    
    /**
     * Mirrors getLockManager but checks file locking support and leaves instance creation to
     * LockFactoryHelper.
     */
    public FileLockFactory getLockFactory(String protocol, String lockMethodId) throws ConfigurationException {
    	String key = protocol+'/'+lockMethodId;
    	FileLockFactory lockFileFactory = lockFileFactoryMap.get(key);
    	if (lockFileFactory!=null) return lockFileFactory;

        FileLockMethodDescriptor lockMethodDescriptor = lookupFileLockMethod(lockMethodId);
        // Null is returned uncached when the method offers no file locking, so callers must handle
        // a missing factory.
        if (!lockMethodDescriptor.supportsFileLocking()) return null;  
    	String className = lockMethodDescriptor.lookupImplementationClassName(protocol);
        if (className == null) {
        	throw new ConfigurationException(LocalizedStringRepository.get("exception.invalid_lock_method_{0}_for_filesystem_{1}",new Object[]{lockMethodDescriptor.getDisplayName(),protocol} ));
        }
        lockFileFactory = LockFactoryHelper.createInstance(getClass().getClassLoader(),className);
		lockFileFactoryMap.put(key, lockFileFactory);
		return lockFileFactory;
    }
}
