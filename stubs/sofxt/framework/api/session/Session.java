// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.api.session;

/**
 * A session of the component framework, known by its identifier.
 */
public class Session
{
    private final String identifier;


    public Session(String identifier)
    {
        this.identifier = identifier;
    }


    public String getIdentifier()
    {
        return identifier;
    }


    @Override
    public String toString()
    {
        return "Session[" + identifier + "]";
    }
}
