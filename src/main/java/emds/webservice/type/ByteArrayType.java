/*
 * Carries byte arrays as Base64 text under the base64Binary schema type, encoding on write and
 * decoding the element's text on read.
 */
package emds.webservice.type;

import emds.epi.impl.util.Base64;
import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

public class ByteArrayType extends SimpleType
{
    private static Class<?>[] TYPE={byte[].class};
    public ByteArrayType()
    {
    	super("base64Binary", TYPE,true,true);
    }
    
	@Override
	public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException
	{
    	// The cast assumes the caller has already matched byte[], as AnySimpleType does through
    	// isAssignable.
    	objectEmitter.writeContent(Base64.encodeBytes((byte[])object));
	}
    
    @Override
    public Object readObject(ObjectReader objectReader) throws WSException
    {
        return Base64.decode(objectReader.readContent());
    }
}
