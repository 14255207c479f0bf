/*
 * Maps boolean and Boolean values to the boolean schema type; reading uses Boolean.parseBoolean,
 * so only "true" in any letter case yields true, and null or any other text yields false.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;

public class BooleanType extends SimpleType
{
	
	
    private static Class<?>[] TYPE={boolean.class, Boolean.class};
    public BooleanType()
    {
    	super("boolean", TYPE, false, false);
    }

    
    @Override
    public Object readObject(ObjectReader objectReader) throws WSException
    {
        return Boolean.parseBoolean(objectReader.readContent());
    }
}
