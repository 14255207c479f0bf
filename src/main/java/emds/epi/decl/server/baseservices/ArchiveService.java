package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Collection;

/**
 * The Interface ArchiveService.<br>
 */
public interface ArchiveService extends Service, ArchiveLoader {

	/** The name of the service. */
	public static final String NAME = "ArchiveService";

	/**
	 * Gets the lib ext class loader.
	 *
	 * @return .
	 * @throws EpiBaseException .
	 */
	ClassLoader getLibExtClassLoader() throws EpiBaseException;

	/**
	 * Gets the scenario class loader.
	 * 
	 * @param scenario
	 * @return .
	 * @throws EpiBaseException .
	 */
	ClassLoader getScenarioClassLoader(String scenario) throws EpiBaseException;

	/**
	 * Gets the function archive class loader.
	 * 
	 * @param scenario
	 * @return .
	 * @throws EpiBaseException .
	 */
	ClassLoader getFunctionArchiveClassLoader(String scenario) throws EpiBaseException;

	/**
	 * Gets the function loader for this scenario.<br>
	 * The function loader is used by default for loading the orchestra functions for
	 * conditions and calculations.<br>
	 * 
	 * @param scenario
	 * @return the function loader
	 * @throws EpiBaseException .
	 */
	FunctionLoader getFunctionLoader(String scenario) throws EpiBaseException;

	/**
	 * Returns a collection of archive entries for the supplied class loader.<br>
	 * Use this method if the entries for a certain class loader should be iterated.
	 * 
	 * @param classLoader
	 * @return a list of jar/zip entry descriptions. never null
	 * 
	 * @throws EpiBaseException .
	 * 
	 * @see ScenarioClassLoader
	 */
	Collection<ArchiveEntry> getEntriesForClassLoader(final ClassLoader classLoader) throws EpiBaseException;

	/**
	 * Invalidate a scenario in the current service.
	 * 
	 * @param extractionScenario
	 * @throws EpiBaseException
	 */
	void invalidateScenario(String extractionScenario) throws EpiBaseException;

	/**
	 * Creates a simple function loader for the supplied archive data.
	 *
	 * @param name .
	 * @param data the byte array of jar/zip file
	 * @return the function loader
	 * 
	 * @throws EpiBaseException
	 */
	FunctionLoader createSimpleFunctionLoader(String name, byte[] data) throws EpiBaseException;
}
