package emds.epi.decl.server.documentation;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Iterator;

/**
 * A documentation contianer is a flat container with a name
 * and a list of entries. This containers flat structure can be constructed
 * in a recursive manner to simulate containers inside containers. The names of items
 * in the container are constructed as a list in that case.
 *
 * 
 */
public interface DocuContainer {
	
	/**
	 * Get a sub container from the container
	 * @param containerName the container name
	 * @return the container
	 * @throws EpiBaseException if the container cannot be created
	 */
	public DocuContainer getContainer(String containerName) throws EpiBaseException;
	
	/**
	 * Get the name of docu entry or container
	 * @return the name of the docu container (for fully flat structures this name is unique)
	 */
	public String getName();
	
	/**
	 * Get the full name of docu entry or container including all path elements.
	 * @return the name of the docu container including all path elements (must be unique)
	 */
	public String getFullName();

	/**
	 * Returns the parent of
	 * this container or <code>null</code> if at top level. 
	 * @return the parent of this container of <code>null</code> if at top level.
	 * @throws EpiBaseException if the parent cannot be called
	 */
	public DocuContainer getParent() throws EpiBaseException;

	/**
	 * Create a new entry in the documentation structure.
	 * @param name the name of the creation entry.
	 * @return the newly created docu entry
	 */
	public DocuEntry createDocuEntry(String name);

	/**
	 * Get an entry or <code>null</code> if no entry with this name
	 * is contained below this container.
	 * @param entryName this name
	 * @return the entry
	 * @throws EpiBaseException if the entry cannot be retrieved
	 */
	public DocuEntry getEntry(String entryName) throws EpiBaseException;
	
	/**
	 * Remove all entries from this container.
	 * @throws EpiBaseException if the entries cannot be removed
	 */
	public void removeAll() throws EpiBaseException;
	
	/**
	 * Get an iterator to the entries of this docu container
	 * @return the iterator
	 * @throws EpiBaseException if the entries cannot be retrieved
	 */
	public Iterator<DocuEntry> getEntries() throws EpiBaseException;
}
