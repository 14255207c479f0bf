/*
 * Refers to a type already defined elsewhere in the schema: the schema fragment names it, while
 * reading, writing and container status delegate to the referenced type.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * References to an already existing type.
 * 
 */
public class WSTypeReference extends WSType {

    protected WSType referenceType;

    public WSTypeReference(final WSType referenceType) {
        // The Java class is taken once at construction, so a later change to the referenced type's
        // javaType is not seen here.
        super(referenceType.getJavaType());
        this.referenceType = referenceType;
    }

    /** {@inheritDoc} */
    @Override
    public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException {
        // Names the referenced type as tns plus its canonical class name, e.g. a class a.b.Item
        // gives tns:a.b.Item, instead of emitting its structure again.
        streamWriter.writeAttribute("type", "tns:" + referenceType.getJavaType().getCanonicalName());
    }

    /** {@inheritDoc} */
    @Override
    public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException {
        referenceType.writeObject(objectEmitter, object);
    }

    /** {@inheritDoc} */
    @Override
    public Object readObject(ObjectReader objectReader) throws WSException {
        return referenceType.readObject(objectReader);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isContainerType() {
        return referenceType.isContainerType();
    }
}
