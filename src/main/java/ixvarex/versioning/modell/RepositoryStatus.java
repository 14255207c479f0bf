/*
 * Collects working-copy files grouped by version-control state and decides whether that copy
 * counts as clean. The constructor starts each of the seven sets empty, and callers fill them
 * through the getters or replace them with setters. isClean reads every set, plus the list of
 * helper-file name fragments, so none of them may be null when it runs.
 */
package ixvarex.versioning.modell;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class RepositoryStatus {

	public enum RepositoryState {
	    MODIFIED, // items are modified
	    CONFLICTED, // items from the repository have been merged with conflicts
	    DELETED, // items have been deleted
	    ADDED, // items have been added
	    UNVERSIONED, // item is not version controlled
	    IGNORED, // item is ignored (with "svn:ignore" property)
	    MISSING, // items are under version control but are missing
	    NORMAL;
	  }


	/**
	 * Each set is created empty by the constructor. A setter stores the caller's set object
	 * itself, so later changes to it by the caller affect isClean.
	 */
	private Set<File> modified = null;
	private Set<File> conflicted = null;
	private Set<File> deleted = null;
	private Set<File> added = null;
	private Set<File> unversioned = null;
	private Set<File> ignored = null;
	private Set<File> missing = null;

	public RepositoryStatus() {
		this.modified = new HashSet<File>();
		this.conflicted= new HashSet<File>();
		this.deleted= new HashSet<File>();
		this.added= new HashSet<File>();
		this.unversioned= new HashSet<File>();
		this.ignored= new HashSet<File>();
		this.missing= new HashSet<File>();

	}

    /**
     * Fragments are matched with contains against unversioned file names, so "lock" also matches a
     * name like "blocked.txt". A matching file is left out of the unversioned count.
     */
    private String[] ignoredUnversionedFiles = { "lock", "TestEnvironment", "association.map", ".sync",
                "classnames.local", "infos.local", ".sync.local", ".upgrade.local", "props.changed.local" };
	/**
	 * Returns true only when none of the sets holds a file that counts. Any added, conflicted,
	 * deleted, ignored or missing entry makes the result false, whatever the flag is.
	 */
	public boolean isClean(boolean ignoreMeta) {
		boolean hasElements = false;
        if (added.size() != 0) {
            hasElements = true;
        }
        if (conflicted.size() != 0) {
            hasElements = true;
        }
        if (deleted.size() != 0) {
            hasElements = true;
        }
        if (ignored.size() != 0) {
            hasElements = true;
        }
        if (missing.size() != 0) {
            hasElements = true;
        }
        
        if (modified.size() != 0) {
            if (ignoreMeta) {
                // metadata files (infos, props, *.local) do not count as modifications
                for (File modifiedFile : modified) {
                    // For example, "Main.java" counts as a modification, but "infos.xml",
                    // "props.txt" and "cache.local" do not.
                    if(!modifiedFile.getName().contains("infos") && !modifiedFile.getName().contains("props")
                                && !modifiedFile.getName().endsWith(".local")) {
                        hasElements = true;
                    }
                }
            } else {
                hasElements = true;
            }
        }
        
        // count unversioned files, skipping local and known helper files
        int unversionedFileCount = unversioned.size();
        // Starts from the full size and subtracts skipped files. For example, {a.local, lockfile,
        // Main.java} gives 3, then 1 after two subtractions, so the result is false.
        for (File unversionedFile : unversioned) {
            if (unversionedFile.getName().endsWith(".local")) {
                unversionedFileCount--;
                continue;
            }
            // The break subtracts a file once even if it matches several fragments. The continue
            // above does the same for ".local" names.
            for(String ignoredFile : ignoredUnversionedFiles) {
                if (unversionedFile.getName().contains(ignoredFile)) {
                    unversionedFileCount--;
                    break;
                }
            }
        }
        if(unversionedFileCount != 0) {
            hasElements = true;
        }
		return hasElements == false;
	}

	public Set<File> getModified() {
		return modified;
	}

	/**
	 * A null set passed to any of these setters makes isClean throw when it calls size().
	 */
	public void setModified(Set<File> modified) {
		this.modified = modified;
	}

	public Set<File> getConflicted() {
		return conflicted;
	}

	public void setConflicted(Set<File> conflicted) {
		this.conflicted = conflicted;
	}

	public Set<File> getDeleted() {
		return deleted;
	}

	public void setDeleted(Set<File> deleted) {
		this.deleted = deleted;
	}

	public Set<File> getAdded() {
		return added;
	}

	public void setAdded(Set<File> added) {
		this.added = added;
	}

	public Set<File> getUnversioned() {
		return unversioned;
	}

	public void setUnversioned(Set<File> unversioned) {
		this.unversioned = unversioned;
	}

	public Set<File> getIgnored() {
		return ignored;
	}

	public void setIgnored(Set<File> ignored) {
		this.ignored = ignored;
	}

	public Set<File> getMissing() {
		return missing;
	}

	public void setMissing(Set<File> missing) {
		this.missing = missing;
	}

    public String[] getIgnoredUnversionedFiles() {
        return ignoredUnversionedFiles;
    }

    public void setIgnoredUnversionedFiles(String[] ignoredUnversionedFiles) {
        this.ignoredUnversionedFiles = ignoredUnversionedFiles;
    }

}
