package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.CompiledJavaClass;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;

import java.util.List;

/**
 * An ArchiveLoader is responsible for loading Jar- and Zip-Files.<br>
 * It is worth nothing, that the API is using the logical names for references to Jar/Zip files and not the physical
 * location.<br>
 * 
 *
 */
public interface ArchiveLoader {

	/**
	 * Return a list of JarFile elements for the supplied scenario.<br>
	 * The list may be filtered depending in type.
	 * 
	 * @param scenario The scenario to lookup
	 * @param type the type of files. You may set null if all files should be considered.
	 * @return A list of JarFile elements, never null
	 * 
	 * @throws EpiBaseException
	 */
	List<Reference<JarFile>> getJarFiles(String scenario, JarFile.ArchiveType type) throws EpiBaseException;

	/**
	 * Return a JarFile element for the supplied reference.<br>
	 * If no such JarFile exists, an exception is thrown.<br>
	 * 
	 * @param reference The reference to lookup
	 * @return A JarFile element for the reference, never null.
	 * 
	 * @throws EpiBaseException .
	 * 
	 * @see JarFile
	 */
	JarFile getJar(Reference<JarFile> reference) throws EpiBaseException;

	/**
	 * Return a class loader with the archive as local lookup.<br>
	 * The parent classloader is the lib/ext loader.<br>
	 * If no such class loader exists, an exception is thrown.<br>
	 * 
	 * @param scenario
	 * @param reference .
	 * @return the class loader for the archive, never null
	 * 
	 * @throws EpiBaseException
	 */
	ClassLoader getClassLoaderFromJar(String scenario, Reference<JarFile> reference) throws EpiBaseException;

	/**
	 * Extracts all compiled classes defined internally in all jar files of the specified scenario.
	 *
	 * @return a List of compiled java classes
	 * @throws EpiBaseException 
	 */
	List<CompiledJavaClass> getInternalClasses(String scenario) throws EpiBaseException;

}
