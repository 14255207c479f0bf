package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import java.lang.reflect.Type;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Simple type representation for JDM. This Types can be
 * transmitted as attributes. They are directly mapped into
 * a simple XSD type.
 * 
 */
public class SimpleType extends WSType implements Cloneable {

    private String xmlSchemaType;
    private boolean isObjectType;
    private Class<?>[] allowedTypes;
    private boolean canHaveNull;

    /**
     * Creates a new simple type
     * @param xmlSchemaType Schema name of the type
     * @param allowedTypes Allowed Java types which have to be converted into this type.
     * @param objectType Is it a object type or not
     * @param canHaveNull Can the object have a null value
     */
    public SimpleType(
            final String xmlSchemaType,
            final Class<?>[] allowedTypes,
            final boolean objectType,
            final boolean canHaveNull) {
        // allowedTypes must have at least one entry, because the first one becomes the javaType.
        // An empty array throws ArrayIndexOutOfBoundsException.
        super(allowedTypes[0]);
        this.xmlSchemaType = xmlSchemaType;
        this.allowedTypes = allowedTypes;
        this.isObjectType = objectType;
        this.canHaveNull = canHaveNull;
    }
    
    public String getXmlSchemaType() {
        return xmlSchemaType;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isContainerType() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canHaveNull() {
        return canHaveNull;
    }
    
    /**
     * Inside a container the type is optional only for object types,
     * otherwise it is always optional.
     */
    public boolean isOptional() {
        // container is only set when the type sits inside a container type. There, non-object
        // types such as primitives are required.
        if (container != null) {
            return isObjectType;
        }
        else {
            return true;
        }
    }
    
    /**
     * Checks if the given type is one of the allowed Java types.
     */
    public boolean isAssignable(final Type type) {
        // Only raw Class instances can match, so parameterized and other generic types are never
        // simple types.
        if (!(type instanceof Class<?>)) {
        	return false;
        }
        for (Class<?> simpleType : allowedTypes) {
            // A subclass of an allowed type also matches.
            if (simpleType.isAssignableFrom((Class<?>)type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy of this type bound to the given runtime class.
     */
    public WSType getRuntimeType(Class<?> runtimeClass) throws WSException {
        try {
            // The copy is shallow. It shares allowedTypes, container and parent with this type,
            // and only javaType is replaced.
            SimpleType type = (SimpleType)clone();
            type.javaType = runtimeClass;
            return type;
        } catch (CloneNotSupportedException e) {
            throw new WSException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return xmlSchemaType;
    }

    /** {@inheritDoc} */
    @Override
    public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException {
        // The emitted document must bind the "xsd" prefix.
        streamWriter.writeAttribute("type", "xsd:" + xmlSchemaType);
        // parent must already be set whenever container is null. Top-level elements that are not
        // standalone become optional with at most one occurrence.
        if (container == null && !parent.isStandalone()) {
            streamWriter.writeAttribute("minOccurs", "0");
            streamWriter.writeAttribute("maxOccurs", "1");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writeObject(final ObjectWriter objectEmitter, final Object object)
            throws WSException {
        // A null value writes no content.
        if (object != null) {
        	 	objectEmitter.writeContent(object.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object readObject(final ObjectReader objectReader) throws WSException {
        return objectReader.readContent();
    }
}
