package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.process.LoopDescriptor;
import emds.epi.decl.modell.template.ScenarioTemplate;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.landscape.FileLockFactory;
import emds.epi.decl.server.landscape.LockManager;
import emds.epi.impl.landscapedirectory.FileSystemFactory;

import java.util.List;

/**
 * facade interface to Orchestra's business object layer.
 *
 */
public interface OrchestraModel {
	
	// Receiver Channels ---------------------------------------------

	/** @return array with defined channel types */
	public ChannelDescriptor[] getConfiguredChannelTypes();
	/** @return the descriptor with the given name */
	public ChannelDescriptor lookupChannelType( String name);
	
	
	// ScriptLet ------------------------------------------------------
	
	/** @return array with scriptlet descriptors */
	public ScriptLet[] getScriptlets();
	/** @return the scriptlet descripror with the given name */
	public ScriptLet lookupScriptLet( String name);

	
	// EntryDescriptors -----------------------------------------------
	
	/** @return array with configured EntryDescriptors */
	public EntryDescriptor[] getEnvironmentDescriptors();
	/** @return the EntryDecriptor with the given name */
	public EntryDescriptor lookupEnvironmentDescriptor( String name);
	
	// Message Serializers ==========================================
	/**
	 * @param role the expected role this serializer has.
	 * @return list of Message Serializer descriptors 
	 * 		   with the given role.
	 */
	public List< MessageSerializerDescriptor> getMessageSerializerDescriptors( SerializerMode role);

	/**
	 * @param ScenarioID identifier of the serializer descriptor.
	 * @return the matching descriptor
	 */
	public MessageSerializerDescriptor lookupMessageSerializerDescriptor( String ScenarioID);

	/**
	 * Lookup the serializers for a role and message format.
	 * @param role
	 * @param format
	 */
	public FormatSerializers lookupFormatSerializers( SerializerMode role, MessageFormat format);

	
	// Stream Steps ----------------------------------------------------
	
	/**
	 * @param role filter search only for this role
	 * @return list of our stream step objects
	 */
	public List< StreamStepDescriptor> 
		           getStreamStepDescriptors( SerializerMode role);
	
	/** @return the stream step with the specified name.*/
	public StreamStepDescriptor lookupStreamStepDescriptor( String name);

	
	// File System Descriptors ---------------------------------------

	/** @return array with file system descriptors */
	public FileSystemDescriptor[] getFileSystemDescriptors();
	/** @return the filesystem with the given name */
	public FileSystemDescriptor getFileSystem( String name);
	/** @return factory object for the given filesystem */
	public FileSystemFactory
			  getFileSystemFactory( String name) throws ConfigurationException;
	/** @return list of supported locking methods */
	public List< FileLockMethodDescriptor> getLockMethods( String name);
	/** @return the lock method with the given name */
	public FileLockMethodDescriptor lookupFileLockMethod( String name);
	/** @return a lock manager for the given file system and lock method */
	public LockManager
			  getLockManager( String fileSystemName, String lockMtdName) throws ConfigurationException;
	/** @return a lock factory for the given file system and lock method */
	public FileLockFactory
			  getLockFactory( String fileSystemName, String lockMtdName) throws ConfigurationException;

	/**
	 * Get all loop descriptor objects in the current Orchestra model
	 * @return array with descriptors
	 */
	public LoopDescriptor[] getLoopDescriptors();

	/**
	 * Lookup Loop descriptor object with the specified name.
	 * @param name name of the loop
	 * @return the loop descriptor object
	 */
	public LoopDescriptor lookupLoopDescriptor(String name);
	

	// ScenarioTemplates ---------------------------------------------
	
	/**
	 * get scenario template with the given name...
	 * @param name name of the scenario template to return.
	 * @return the template
	 */
	public ScenarioTemplate getScenarioTemplate( String name);
	
	/**
	 * get all scenario template configured...
	 * @return array with the templates
	 */
	public ScenarioTemplate[] getScenarioTemplates();	
}
