/*
 * Maps the four combinations of an optional flag and a multiple flag for a structural relationship
 * to constants, gives each a short display label, and offers two factories that turn either a
 * minimum count with a maximum-count string or the two flags back into a constant.
 */
package emds.ngraph.tree.model;

/**
 * Kardinalitaet einer Strukturbeziehung in einem Baum
 */
public enum Cardinality
{
    REQUIRED(false, false), // notwendig
    OPTIONAL(true, false), // optional
    MULTIPLE(false, true), // mindestens einmal vorhanden
    ANY(true, true); // beliebig viele / kann auch fehlen
    
    private boolean optional;
    
    private boolean multiple;
    
    
    private Cardinality(boolean opt, boolean mult)
    {
        this.optional = opt;
        this.multiple = mult;
    }
    
    
    public boolean isOptional()
    {
        return optional;
    }
    
    
    public boolean isMultiple()
    {
        return multiple;
    }
    
    
    /**
     * Multiple constants give "*" or "1 : *", single ones "0 : 1" or "1", so ANY gives "*".
     */
    public String getLabel()
    {
        if (multiple)
        {
            return optional ? "*" : "1 : *";
        }
        
        return optional ? "0 : 1" : "1";
    }
    
    
    /**
     * Any minOccurs below 1 counts as optional, and only the exact string "1" counts as single:
     * (0, "1") gives OPTIONAL, (1, "5") gives MULTIPLE. A null maxOccurs throws
     * NullPointerException.
     */
    public static Cardinality build(int minOccurs, String maxOccurs)
    {
        if (minOccurs < 1)
        {
            if (maxOccurs.equals("1"))
            {
                return OPTIONAL;
            }
            
            return ANY;
        }
        
        if (maxOccurs.equals("1"))
        {
            return REQUIRED;
        }
        
        return MULTIPLE;
    }
    
    
    public static Cardinality build(boolean opt, boolean mult)
    {
        if (opt)
        {
            if (mult)
            {
                return ANY;
            }
            
            return OPTIONAL;
        }
        
        if (mult)
        {
            return MULTIPLE;
        }
        
        return REQUIRED;
    }
}
