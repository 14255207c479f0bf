/*
 * Search predicate that holds only a property name and describes the condition that this property
 * is empty.
 */
package emds.epi.decl.server.message;

/** Absence of any value. */
public class PropEmpty implements SearchPredicate {
    private String property;

    public PropEmpty(String property) {
        this.property = property;
    }

    /**
     * For example, property "x" gives "x is empty".
     */
    public String toString() {
        return property + " is empty";
    }
    
    public String getProperty() {
        return property;
    }
}
