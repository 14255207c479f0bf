/*
 * Serves model type lookups (loops, scriptlets, templates, file systems and locks, environments,
 * serializers and stream steps, channels) through one object. Each method forwards straight to the
 * getInstance result of one of five type finders, ProcessModellTypeFinder, FileSystemTypeFinder,
 * EnvironmentTypeFinder, SerializationTypeFinder or ChannelTypeFinder, and hands back what it
 * returns. The class keeps no state of its own besides its single instance, so every answer comes
 * from the finder at call time.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.EntryDescriptor;
import emds.epi.decl.modell.FileLockMethodDescriptor;
import emds.epi.decl.modell.FileSystemDescriptor;
import emds.epi.decl.modell.FormatSerializers;
import emds.epi.decl.modell.MessageFormat;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScriptLet;
import emds.epi.decl.modell.StreamSplitterDescriptor;
import emds.epi.decl.modell.StreamStepDescriptor;
import emds.epi.decl.modell.process.LoopDescriptor;
import emds.epi.decl.modell.template.ScenarioTemplate;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.landscape.FileLockFactory;
import emds.epi.decl.server.landscape.LockManager;
import emds.epi.impl.adapter.file.lock.LockMethodConfig;
import emds.epi.impl.landscapedirectory.FileSystemFactory;
import emds.epi.impl.modell.type.ChannelTypeFinder;
import emds.epi.impl.modell.type.EnvironmentTypeFinder;
import emds.epi.impl.modell.type.FileSystemTypeFinder;
import emds.epi.impl.modell.type.ProcessModellTypeFinder;
import emds.epi.impl.modell.type.SerializationTypeFinder;

import java.util.List;

public class OrchestraModelImpl implements OrchestraModel {

	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private OrchestraModelImpl() {
	}

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static OrchestraModelImpl instance = null;

	/**
	 * The first call creates the instance; later calls return that same object.
	 */
	public static OrchestraModelImpl getInstance() {
		if (instance == null) {
			instance = new OrchestraModelImpl();
		}
		return instance;
	}

	@Override
	public LoopDescriptor[] getLoopDescriptors() {
		// Loop descriptors, scriptlets and scenario templates all come from
		// ProcessModellTypeFinder.
		LoopDescriptor[] descriptors = ProcessModellTypeFinder.getInstance().getLoopDescriptors();
		return descriptors;
	}

	@Override
	public LoopDescriptor lookupLoopDescriptor(String typeName) {
		LoopDescriptor descriptor = ProcessModellTypeFinder.getInstance().lookupLoopDescriptor(typeName);
		return descriptor;
	}

	@Override
	public FileSystemDescriptor[] getFileSystemDescriptors() {
		// File system descriptors, factories, lock methods, lock managers and lock factories are
		// all answered by FileSystemTypeFinder.
		FileSystemDescriptor[] descriptors = FileSystemTypeFinder.getInstance().getFileSystemDescriptors();
		return descriptors;
	}

	@Override
	public FileSystemFactory getFileSystemFactory(String typeName)
			throws ConfigurationException {
		// A ConfigurationException raised by the finder passes through unchanged.
		FileSystemFactory factory = FileSystemTypeFinder.getInstance().getFileSystemFactory(typeName);
		return factory;
	}

	@Override
	public FileSystemDescriptor getFileSystem(String filesystemId) {
		FileSystemDescriptor descriptor = FileSystemTypeFinder.getInstance().getFileSystem(filesystemId);
		return descriptor;
	}

	@Override
	public List<FileLockMethodDescriptor> getLockMethods(String filesystemId) {
		// Returns the finder's list as it is; any later change to that list is seen by callers of
		// this method and of the finder alike.
		List<FileLockMethodDescriptor> descirptors = FileSystemTypeFinder.getInstance().getLockMethods(filesystemId);
		return descirptors;
	}

	@Override
	public FileLockMethodDescriptor lookupFileLockMethod(String lockMethodId) {
		FileLockMethodDescriptor descriptor = FileSystemTypeFinder.getInstance().lookupFileLockMethod(lockMethodId);
		return descriptor;
	}

	@Override
	public LockManager getLockManager(String protocol, String lockMethodId)
			throws ConfigurationException {
		// The protocol and lock method ID are handed on together; this class keeps no lock manager
		// of its own.
		LockManager manager = FileSystemTypeFinder.getInstance().getLockManager(protocol, lockMethodId);
		return manager;
	}

	/**
	 * Takes a LockMethodConfig rather than an ID, and passes it to the finder along with the
	 * protocol.
	 */
	public void removeLockFactory(String protocol, LockMethodConfig config) {
		FileSystemTypeFinder.getInstance().removeLockFactory(protocol, config);
	}

	@Override
	public FileLockFactory getLockFactory(String protocol, String lockMethodId)
			throws ConfigurationException {
		FileLockFactory factory = FileSystemTypeFinder.getInstance().getLockFactory(protocol, lockMethodId);
		return factory;
	}

	public void addProcessScenario(ProcessScenario toAdd) {

	}

	@Override
	public EntryDescriptor[] getEnvironmentDescriptors() {
		// Environment entries come from EnvironmentTypeFinder, both as a full array and by name.
		EntryDescriptor[] descriptor = EnvironmentTypeFinder.getInstance().getEnvironmentDescriptors();
		return descriptor;	}

	@Override
	public EntryDescriptor lookupEnvironmentDescriptor(String name) {
		EntryDescriptor descriptor = EnvironmentTypeFinder.getInstance().lookupEnvironmentDescriptor(name);
		return descriptor;
	}

	@Override
	public List<MessageSerializerDescriptor> getMessageSerializerDescriptors(
			SerializerMode mode) {	
		// Serializer, stream step, stream splitter and format serializer lookups all go to
		// SerializationTypeFinder, filtered by SerializerMode where a mode is passed.
		List<MessageSerializerDescriptor> descriptors = SerializationTypeFinder.getInstance().getMessageSerializerDescriptors(mode);
		return descriptors;
	}

	@Override
	public MessageSerializerDescriptor lookupMessageSerializerDescriptor(String name) {
		MessageSerializerDescriptor descriptor = SerializationTypeFinder.getInstance().lookupMessageSerializerDescriptor(name);
		return descriptor;
	}

	/**
	 * Creation of a new serialization config is left to the finder as well; the type name is
	 * passed on as given.
	 */
	public MessageSerializationConfig newSerializer(String typeName) {
		MessageSerializationConfig serializer = SerializationTypeFinder.getInstance().newSerializer(typeName);
		return serializer;
	}

	@Override
	public List<StreamStepDescriptor> getStreamStepDescriptors(
			SerializerMode mode) {
		List<StreamStepDescriptor> descriptors = SerializationTypeFinder.getInstance().getStreamStepDescriptors(mode);
		return descriptors;
	}

	@Override
	public StreamStepDescriptor lookupStreamStepDescriptor(String filterName) {
		StreamStepDescriptor descriptor = SerializationTypeFinder.getInstance().lookupStreamStepDescriptor(filterName);
		return descriptor;
	}

	@Override
	public ScriptLet lookupScriptLet(String typeName) {
		// Returns whatever the finder holds for the type name, with no extra check here.
		ScriptLet let = ProcessModellTypeFinder.getInstance().lookupScriptLet(typeName);
		return let;
	}

	@Override
	public ScriptLet[] getScriptlets() {
		ScriptLet lets[] = ProcessModellTypeFinder.getInstance().getScriptlets();
		return lets;
	}

	@Override
	public ScenarioTemplate getScenarioTemplate(String id) {
		ScenarioTemplate template = ProcessModellTypeFinder.getInstance().getScenarioTemplate(id); 
		return template;
	}

	@Override
	public ScenarioTemplate[] getScenarioTemplates() {
		ScenarioTemplate templates[] = ProcessModellTypeFinder.getInstance().getScenarioTemplates();
		return templates;
	}

	/**
	 * Splitter lookup by type name and the full splitter array both come from
	 * SerializationTypeFinder.
	 */
	public StreamSplitterDescriptor lookupStreamSplitterDescriptor(String typeName) {
		StreamSplitterDescriptor descriptor = SerializationTypeFinder.getInstance().lookupStreamSplitterDescriptor(typeName);
		return descriptor;
	}

	public StreamSplitterDescriptor[] getSplitterDescriptors() {
		StreamSplitterDescriptor descriptors[] = SerializationTypeFinder.getInstance().getSplitterDescriptors();
		return descriptors;
	}

	@Override
	public FormatSerializers lookupFormatSerializers(SerializerMode mode,
			MessageFormat format) {
		FormatSerializers serializers = SerializationTypeFinder.getInstance().lookupFormatSerializers(mode, format);
		return serializers;
	}

	@Override
	public ChannelDescriptor[] getConfiguredChannelTypes() {
		// Channel types come from ChannelTypeFinder, as a full array or looked up by their full
		// type name.
		ChannelDescriptor channelDescriptors[] = ChannelTypeFinder.getInstance().getConfiguredChannelTypes();
		return channelDescriptors;
	}

	@Override
	public ChannelDescriptor lookupChannelType(String fullTypeName) {
		ChannelDescriptor descriptor = ChannelTypeFinder.getInstance().lookupChannelType(fullTypeName);
		return descriptor;
	}
}
