package emds.epi.decl.server.message;

/** Matches a name against a initial segment string value. */
public class StartsWithPredicate implements SearchPredicate {
    private String name;
    private String initialString;

    /**
     * Create a new entry restricting a set of results
     */
    public StartsWithPredicate(String name, String initialString) {
        this.name = name;
        this.initialString = initialString;
    }

    /**
     * For example, ("id", "AB") prints id like 'AB%', meaning values that start with AB.
     */
    public String toString() {
        return name + " like '" + initialString + "%'";
    }
    
    public String getName() {
        return name;
    }
    
    public String getInitialString() {
        return initialString;
    }
}
