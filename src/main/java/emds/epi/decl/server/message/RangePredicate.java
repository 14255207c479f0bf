package emds.epi.decl.server.message;

/** Address all values between a lower and upper bound. */ 
public class RangePredicate implements SearchPredicate {
    private String lowerBound;
    private String name;
    private String upperBound;

    /**
     * Create a new entry restricting a set of results
     */
    public RangePredicate(String lowBnd, String nme, String upBnd) {
        this.lowerBound = lowBnd;
        this.name = nme;
        this.upperBound = upBnd;
    }

    /**
     * Constructor order is lower bound, name, upper bound: ("a", "k", "m") prints k between 'a'
     * and 'm'.
     */
    public String toString() {
        return name + " between '" + lowerBound + "' and '" + upperBound + "'";
    }
    
    public String getLowerBound() {
        return lowerBound;
    }
    
    public String getName() {
        return name;
    }
    
    public String getUpperBound() {
        return upperBound;
    }
}
