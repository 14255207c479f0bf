package emds.mapping;

import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleType;

/**
 * Runtime context of a mapping. A function method whose first parameter is of this type gets the
 * context passed there by ExternalFunction. That parameter is not counted among the declared
 * function parameters and is not evaluated in the calling expression.
 */
public interface EvaluationContext 
{
    /**
     * Returns the current position valid for the last sub mapping.
     * (The last sub mapping is the last child of the context node.)
     * @return the current position.
     */
    public int getCurrentSourcePosition();

    /**
     * @return the Node which is current for the mapping
     */
    public StructuredNode getCurrentSource();
    
    /**
     * Returns the scenario id of the scenario to which the current mapping belongs.
     * @return scenario id.
     */
    public String getScenarioId();
    
    /**
     * Returns the name of the mapping. 
     * @return mapping name.
     */
    public String getMappingName();
    
    
    /**
     * Stores a value in the evaluation context.
     * @param name identifier of the value.
     * @param value
     * @throws IllegalArgumentException if the identifier is not known.
     */
    public void setValue( String name, Object value) throws IllegalArgumentException;
    

    /**
     * Returns a value from the evaluation context.
     * @param name identifier of the value.
     * @param type the expected data type 
     * @return a value for the given name. The value type depends on the identifier.
     * @throws ClassCastException if the value does not match the data type.
     */
    public Object getValue( String name, SimpleType type ) throws ClassCastException;
    
    
    /**
     * Returns a value from the evaluation context.
     * @param name identifier of the value.
     * @return a value for the given name. The value type depends on the identifier.
     */
    public Object getValue( String name );
    
}
