// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api;

/**
 * Outcome of one life-cycle step of one component that failed: the component, what failed and why.
 */
public class ComponentDirectoryResult
{
    private final String componentName;
    private final String description;
    private final Throwable errorCause;


    public ComponentDirectoryResult(String componentName, String description, Throwable errorCause)
    {
        this.componentName = componentName;
        this.description = description;
        this.errorCause = errorCause;
    }


    /** @return the component, as "application package/class name" */
    public String getComponentName()
    {
        return componentName;
    }


    /** @return what went wrong */
    public String getDescription()
    {
        return description;
    }


    /** @return the cause of the failure */
    public Throwable getErrorCause()
    {
        return errorCause;
    }


    @Override
    public String toString()
    {
        return componentName + ": " + description + (errorCause == null ? "" : " (" + errorCause + ")");
    }
}
