package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A schema element contains a name and a type.
 * If a type is standalone the element itself can be created.
 * 
 */
public class WSElement {

    private String name;
    private WSType type;
    private boolean isStandalone;
    private String description;

    /**
     * Creates a new schema element with a specified name and type
     *
     * @param name Name of the element
     * @param type Type of the element
     * @param isArray if this is an element marked as an array
     * @param isStandalone is a standalone type. This type also can be put above the elements
     * @param description Description of this element
     */
    public WSElement(
            final String name,
            final WSType type,
            final boolean isArray,
            final boolean isStandalone,
            final String description) {
        this.name = name;
        this.type = type;
        this.isStandalone = isStandalone;
        this.description = description;
        // type must not be null. Registering this element as its parent lets SimpleType.emitSchema
        // check isStandalone.
        type.setParent(this);
    }
    
    /**
     * Returns, if the type is a standalone element
     * @return
     */
    public boolean isStandalone() {
        return isStandalone;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public WSType getType() {
        return type;
    }
    
    public void setType(WSType type) {
        // Unlike the constructor, this does not register the element as the new type's parent.
        this.type = type;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return name + "{" + type.toString() + "}";
    }

    /** 
     * Writes a XML fragment representing the element
     * @throws XMLStreamException 
     */
    public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException {
        streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
        streamWriter.writeAttribute("name", name);

        // Inject documentation
        streamWriter = XMLStreamWriterWithDocu.injectSchemaDocumentation(streamWriter, description);
        
        type.emitSchema(streamWriter);
        streamWriter.writeEndElement();

    }

    /**
     * Writes the attribute type object into the
     * provided stream writer
     * depending on its type.
     * @param objectEmitter stream writer for using for the output
     * @param object Object to write into the strea,
     * @throws WSException
     */
    public void writeObject(final ObjectWriter objectEmitter, final Object object)
            throws WSException {
        // List, Map, Set, Array types should not be written into an elementspace
        if (type instanceof IteratorType) {
            // Iterator and Map types write their own element structure without a wrapper named
            // after this element. They are called even when the object is null.
            type.writeObject(objectEmitter, object);
        }
        else if (type instanceof MapType) {
            type.writeObject(objectEmitter, object);
        }
        else if (object != null) {
            // Any other null value writes no element at all, and readObject then falls back to
            // createNullObject.
            objectEmitter.createElement(name);
            type.writeObject(objectEmitter, object);
            objectEmitter.closeElement();
        }
    }

    /**
     * Reads the attribute type objects
     * depending on its type.
     * @param objectReader
     * @return
     * @throws WSException
     */
    public Object readObject(final ObjectReader objectReader) throws WSException {
        Object result = null;
        if (type instanceof IteratorType) {
            result = type.readObject(objectReader);
        }
        else if (type instanceof MapType) {
            result = type.readObject(objectReader);
        }
        else if (objectReader.hasElement(name)) {
            objectReader.openElement(name);
            result = type.readObject(objectReader);
            objectReader.closeElement();
        } else {
            result = type.createNullObject();
        }
        return result;
    }

    public boolean isObjectAvailable(final ObjectReader objectReader) {
        // How the reader is positioned after this call depends on the ObjectReader implementation.
        return objectReader.moveToFirstOccurence(name);
    }
}
