/*
 * Maps byte and Byte values to the byte schema type; reading uses Byte.parseByte, so text that is
 * not a number or lies outside -128 to 127 throws NumberFormatException.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;

public class ByteType extends SimpleType
{

    private static Class<?>[] TYPE={byte.class, Byte.class};
    public ByteType()
    {
    	super("byte", TYPE, false, false);
    }
    
    
    @Override
    public Object readObject(ObjectReader objectReader) throws WSException
    {
        return Byte.parseByte(objectReader.readContent());
    }
}
