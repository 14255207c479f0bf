/*
 * Treats a single file-system directory as a scenario container, each plain file in it being one
 * entry. The directory's name serves as the container name, and renaming the container renames the
 * directory. changeToLocalFormat reads every ".prop" file into an ElementInfo keyed by its
 * reference. It pairs each element file, whose name has the form type_id, with the ElementInfo of
 * the same reference, then writes the paired infos and the class-name table through
 * ScenarioFileFormat.
 */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Reference;
import emds.util.LocalizedStringRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixvarex.versioning.impl.ElementInfoHandler;
import ixvarex.versioning.modell.RepositoryStatus;

/**
 * Container, that represents a plain directory on the file system, where scenario element files live.
 */
public class FileContainer implements Container {

	/**
	 * The name of the scenario, equal to the directory name
	 */
	private String name;
	
	/**
	 * Scenario directory.
	 */
	private File directory;

	public FileContainer(File directory) {
		this.directory = directory;
		this.name = directory.getName();
	}

    /**
     * @inheritDoc
     */
    @Override
	public void initContainer() throws TechnicalException {
        // mkdir also returns false when the parent directory is missing, yet that case raises the
        // same "already exists" message.
        if (!directory.mkdir())
            throw new TechnicalException(LocalizedStringRepository.get("exception.directory_{0}_already_exists.", new Object[]{directory}), false);
    }

	@Override
	public void setName(String newName) throws ConfigurationException {
		File parentDir = directory.getParentFile();
		File newDir = new File(parentDir, newName);
		// Renaming to the current name does nothing.
		if (newDir.equals(directory))
			return;
		if (newDir.exists())
			throw new ConfigurationException(LocalizedStringRepository.get("exception.directory_{0}_already_exists.", new Object[]{newName}));
		if (!directory.renameTo(newDir)) 
			throw new ConfigurationException(LocalizedStringRepository.get("exception.rename_of_directory_from_{0}_to_{1}_failed", new Object[]{getName(), newName}));
		// The fields change only after renameTo has succeeded, so after a failure the object still
		// points at the directory that exists.
		directory = newDir;
		name = newName;
		
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ScenarioEntry createEntry(String entryName) {
		// Only wraps a path directly inside the directory; no check for an existing file happens
		// here.
		return new FileEntry(new File(this.directory, entryName));
	}

	@Override
	public ScenarioEntry[] listEntries() {
		File[] listing = directory.listFiles();
		List<ScenarioEntry> resultList = new ArrayList<ScenarioEntry>();
		for (File current : listing) {
			if (current.isDirectory())
				continue;
			// Subdirectories and a file named "lock" are never exposed as entries.
			if ("lock".equals(current.getName())) // ignore
				continue;
            resultList.add(new FileEntry(current));
        }
        return resultList.toArray(new ScenarioEntry[resultList.size()]);
    }

    /**
     * 
     * @return the directory of this container
     */
    public File getDirectory() {
        return directory;
    }

    /**
     * Checks, if this scenario is in the local format - eg. where each scenario element
     * resides in one file instead of a zip file.
     * 
     * @return true if an "infos.local" or "infos" file exists in the directory
     */
    public boolean isLocalFormat() {
        File infosLocalFile = new File (directory, "infos.local");
        File infosFile = new File (directory, "infos");
        return infosLocalFile.exists() || infosFile.exists (); 
    }
    
    public void changeToLocalFormat () throws IOException, ConfigurationException {
        ScenarioFileFormat format = new ScenarioFileFormat ();
        format.initialize(this);
        
        //collect all element classes
        Map<String, String> classes = new HashMap<String, String> ();
        Map<Reference, ElementInfo> propFiles = new HashMap<Reference, ElementInfo>();
        
        // Each ".prop" file gives one ElementInfo, stored under its reference. The class map goes
        // from simple to full class name, and a later file with the same simple name overwrites an
        // earlier one.
        for (File entry : directory.listFiles())
            if (entry.getName().endsWith(".prop") && entry.isFile()) {
                ElementInfo info = ElementInfoHandler.readeElementInfo(entry);
                propFiles.put(info.getReference(), info);
                classes.put (info.getSimpleClassName(), info.getFullClassName());
            }
        
        //collect all element files
        Map<Reference, ElementInfo> scenarioElementInfoMap = new HashMap<Reference, ElementInfo> ();
        for (File entry : directory.listFiles())
            if (isScenarioElement (entry)) {
                // The reference is rebuilt from the file name plus the format's UUID, so it finds
                // a ".prop" info only if that info's reference is equal to it.
                Reference<?> ref = createFromFileName (format.getUuid(), entry);
                if (propFiles.containsKey (ref))
                    scenarioElementInfoMap.put (ref, propFiles.get (ref));
                // Element files without a matching ".prop" info never stay in the map. Those with
                // one get NORMAL as their starting versioning state.
                ElementInfo<?> elementInfo = scenarioElementInfoMap.get(ref);
                if (elementInfo == null)
                    scenarioElementInfoMap.remove (ref);
                else
                    elementInfo.setVersioningState(RepositoryStatus.RepositoryState.NORMAL); //initial state 
            }
        format.safeInfos (scenarioElementInfoMap.values());
        format.safeClassNames(classes);
    }

    public static boolean isScenarioElement (File file) {
        // Example: "Channel_42" counts as an element, while "Channel_42.prop", "x_y.local" and
        // "lock" do not.
        return file.getName().contains ("_") && !file.getName().endsWith (".prop") && !file.getName().endsWith (".local") ;
    }

    public static Reference createFromFileName (String scenarioID, File file) {
        String name = file.getName();
        // The name is split at the first underscore, so type names must not contain one.
        // "MessageType_17" gives type "MessageType" and ID 17. A name without "_" makes substring
        // throw, and a non-numeric suffix makes parseLong throw NumberFormatException.
        int idx = name.indexOf("_");
        String type = name.substring(0, idx);
        String id = name.substring(idx + 1);
        return new Reference (scenarioID, type, Long.parseLong(id));
    }
    
}
