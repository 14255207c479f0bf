/*
 * Handles values declared as Object. On write, it tags each value with a type attribute naming its
 * XML Schema type and hands the value to the matching SimpleType. On read, it uses that attribute
 * to pick the parser. Both directions search the supportedType table in order, so when more than
 * one entry accepts a class, the earlier entry wins.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class AnySimpleType extends WSType implements Cloneable
{
    /**
     * The attribute is written unqualified as "type", the same name ClassType uses to tag
     * subclasses.
     */
    private static String XSI_TYPE="type";
    /**
     * The list of supported types, named after the XML Schema types.
     */
    static final SimpleType[] supportedType =
    {
    	new StringType(),
    	new BooleanType(),
    	new ByteType(),
    	new DoubleType(),
    	new FloatType(),
    	new IntType(),
    	new LongType(),
    	new ShortType(),
    	new DateType(),
    	new ByteArrayType(),
    	new InputStreamType(),
    	new QNameType()
        };

	@Override
	public boolean isContainerType()
	{
		return false;
	}

	public AnySimpleType()
	{
		super(Object.class);
	}
	
	@Override
	public boolean canHaveNull()
	{
		return true;
	}
	
	public boolean isOptional()
	{
		return true;
	}
	
	@Override
	public String toString()
	{
		return "Object";
	}
    
    @Override
    public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException
    {
    	streamWriter.writeAttribute("type", "xsd:anyType");
    	// Only an element that is not inside an array and whose parent is not standalone gets
    	// explicit occurrence bounds.
    	if(container==null && !parent.isStandalone())
    	{
            streamWriter.writeAttribute("minOccurs", "0");
            streamWriter.writeAttribute("maxOccurs", "1");
    	}
    }

    @Override
	public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException
	{
        // A null value writes nothing at all, not even the type attribute.
        if(object!=null) {
        	for (SimpleType simpleType : supportedType)
        	{
        		if(simpleType.isAssignable(object.getClass()))
        		{
                    objectEmitter.writeAttribute(XSI_TYPE, "xsd:"+simpleType.getXmlSchemaType());
        			simpleType.writeObject(objectEmitter, object);
            		return;
        		}
        	}
        	throw new WSException("Faield to write object value. It has a not supported type: "+objectEmitter.getPathToRoot());
        }
	}
    
    @Override
    public Object readObject(ObjectReader objectReader) throws WSException
    {
        String typeName=objectReader.getAttribute(XSI_TYPE);
        // the type is written with a namespace prefix, e.g. "xsd:string"
        String localTypeName=typeName.substring(typeName.indexOf(':')+1);
    	// The first table entry whose schema name equals the local name parses the content; a name
    	// that matches no entry ends in WSException.
    	for (SimpleType simpleType : supportedType)
    	{
    		if(localTypeName.equals(simpleType.getXmlSchemaType()))
    		{
    			return simpleType.readObject(objectReader);
    		}
    	}
    	throw new WSException("Failed to write object value. It has a not supported type: "+objectReader.getPath());

    }
}
