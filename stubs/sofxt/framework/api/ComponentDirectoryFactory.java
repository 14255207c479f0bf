// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api;

import java.io.File;

/**
 * Holds the one component directory of the process.
 */
public class ComponentDirectoryFactory
{
    private static volatile ComponentDirectory instance;


    private ComponentDirectoryFactory()
    {
    }


    /**
     * Sets up the component directory over the application packages in the given folder.
     * 
     * @param applicationPackageDirectory folder holding one subfolder per application package; may be null
     *            (then there are no application packages)
     */
    public static synchronized void initialize(File applicationPackageDirectory)
    {
        instance = new FolderComponentDirectory(applicationPackageDirectory);
    }


    /**
     * @return the component directory, or null before {@link #initialize(File)} was called
     */
    public static ComponentDirectory getInstance()
    {
        return instance;
    }
}
