/*
 * Maps String to xsd:string, reading the element text unchanged.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;

/**
 * String representation.
 * 
 */
public class StringType extends SimpleType {
    
    private static Class<?>[] STRING_TYPE = { String.class } ;
    
    public StringType() {
        // An object type that can carry null, so inside a container the element is optional.
        super("string", STRING_TYPE, true, true);
    }
    
    /** {@inheritDoc} */
    @Override
    public Object readObject(ObjectReader objectReader) throws WSException {
        return objectReader.readContent();
    }
}
