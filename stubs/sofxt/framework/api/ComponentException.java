// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api;

/**
 * Error of the component directory as a whole (e.g. components signalled before they were initialized).
 */
public class ComponentException extends Exception
{
    private static final long serialVersionUID = 1L;


    public ComponentException(String message)
    {
        super(message);
    }
}
