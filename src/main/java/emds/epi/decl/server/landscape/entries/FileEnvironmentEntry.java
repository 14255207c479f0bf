package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.FileSystemDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.server.landscape.data.EntryOption;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model for a file system directory entry
 */
public class FileEnvironmentEntry extends EnvironmentEntry {

	/**
	 * the local file system protocol
	 */
	public final static String FS_LOCAL = "LOCAL";
	/**
	 * the SMB protocol string 
	 */
	public final static String FS_SMB = "SMB";
	/**
	 * the NFS protocol string
	 */
	public final static String FS_NFS = "NFS";
	
	static final String PARAM_FILE_PATH = "Directory";
	static final String PARAM_PROTOCOLL = "Protocoll";
	
	/**
	 * the root path
	 */
	private String filepath;
	
	/**
	 * protocoll the file system protocol 
	 */
	private String protocoll;
	
	/**
	 * Konstruktor for the server API
	 * @param processSenarioId for real attributes and environment entries a database senario id can be store for later use
	 */
	public FileEnvironmentEntry(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}
	
	/**
	 * Configure the file path
	 * @param filepath the filepath to set
	 */
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	/**
	 * Read the configured file path
	 * @return the filepath
	 */
	public String getFilepath() {
		return filepath;
	}
	
	@Override
	public String getAddressInfo() {
		return this.filepath;
	}

	/**
	 * Copies into the given entry. A null protocol stays null in the copy, and both sides then
	 * read it as LOCAL.
	 */
	@Override
	public void copyState(EnvironmentEntry environment)
			throws EpiBaseException {
		super.copyState(environment);
		FileEnvironmentEntry entry = (FileEnvironmentEntry) environment;
		entry.protocoll = this.protocoll;
		entry.filepath = this.filepath;
	}

	@Override
	public void intAddProperties(List<LandscapeEntryValue> data)
			throws EpiBaseException {
		data.add(new LandscapeEntryValue(PARAM_FILE_PATH, this.filepath,"Absolute directory path",0, false));
		// add choice protocol
		OrchestraModel model = OrchestraModelImpl.getInstance();
		FileSystemDescriptor[] descriptors = model.getFileSystemDescriptors();
		List<EntryOption> options = new ArrayList<EntryOption>();
		for (FileSystemDescriptor fs : descriptors) {
			EntryOption option = new EntryOption(fs.getDescription(), fs.getProtocol());
			options.add(option);
		}
		// The current protocol is offered as is, even when it is null or no longer among the
		// options.
		data.add(new LandscapeEntryValue(PARAM_PROTOCOLL, this.protocoll, "Protocol", 2, options, false));
	}

	@Override
	public void intSetProperties(List<LandscapeEntryValue> properties, int mode)
			throws EpiBaseException {
		// The model is fetched once and reused to check every protocol value in the list.
		OrchestraModel model = OrchestraModelImpl.getInstance();
		for (LandscapeEntryValue prop : properties) {
			// The directory is taken without any check that it is absolute or exists.
			if (prop.getName().equals(PARAM_FILE_PATH)) {
				this.setFilepath(prop.getValue());
			} else if (prop.getName().equals(PARAM_PROTOCOLL)) {
				// A protocol is accepted only if the model has a file system factory for it.
				if (model.getFileSystemFactory(prop.getValue()) != null) {
					this.setProtocoll(prop.getValue());
				} else {
					// Properties earlier in the list, such as the directory, have already been
					// applied when this is thrown.
					throw new ConfigurationException("Protocol " + prop.getValue() + " not supported");
				}
			}
		}
		
	}

	/**
	 * the configured file system protocol 
	 * @return the protocol to read
	 */
	public String getProtocoll() {
		// An unset protocol defaults to the local file system. The field itself stays null.
		if (this.protocoll == null) {
			return FS_LOCAL;
		}
        
		return protocoll;
	}

	/**
	 * Configure the protocol.
	 * @param protocoll the protocoll to set
	 */
	public void setProtocoll(String protocoll) {
		this.protocoll = protocoll;
	}
}
