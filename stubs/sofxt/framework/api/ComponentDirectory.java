// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api;

import java.util.List;

/**
 * Directory of the application packages of the extension folder and of their life-cycle-managed components.
 * <p>
 * An application package is a folder directly under the configured directory. Its class loader covers every
 * {@code *.jar} in the folder and in its {@code lib} subfolder, and its {@code classes} subfolder if there is one.
 * The life-cycle-managed components of a package are listed in the file {@code components.xml} of the package
 * folder:
 * <pre>
 * &lt;components&gt;
 *     &lt;component class="com.example.MyComponent"/&gt;
 * &lt;/components&gt;
 * </pre>
 * Each listed class is loaded through the package's class loader and created with its public no-argument
 * constructor. The life-cycle steps call the component's public no-argument methods {@code initialize()},
 * {@code startup()} and {@code shutdown()}, each only if the class has it.
 * <p>
 * The life-cycle calls return one {@link ComponentDirectoryResult} per component whose step failed; an empty
 * list means every component went through the step.
 */
public interface ComponentDirectory
{
    /**
     * @return the names of the application packages (the folder names), or null when no extension folder exists
     */
    List<String> getApplicationPackages();


    /**
     * @param applicationPackage name of the application package
     * @return the class loader of the package, or null when there is no such package
     */
    ClassLoader getClassLoaderForApplicationPackage(String applicationPackage);


    /**
     * Creates the life-cycle-managed components of every package and calls their {@code initialize()}.
     * 
     * @return the components that could not be created or initialized
     */
    List<ComponentDirectoryResult> initializeLifeCylcManagedComponents();


    /**
     * Calls {@code startup()} on every component that was initialized.
     * 
     * @return the components whose startup failed
     * @throws ComponentException when the components have not been initialized
     */
    List<ComponentDirectoryResult> signalStartup() throws ComponentException;


    /**
     * Calls {@code shutdown()} on every component that was initialized.
     * 
     * @return the components whose shutdown failed
     * @throws ComponentException when the components have not been initialized
     */
    List<ComponentDirectoryResult> signalShutdown() throws ComponentException;
}
