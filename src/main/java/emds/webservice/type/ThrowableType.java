/*
 * Describes a Java Throwable as a fixed XSD complex type with message, localizedMessage,
 * stackTrace and cause string elements, and turns an exception into those elements. emitSchema and
 * writeObject use the same names in the same order, which the schema sequence requires. readObject
 * gives null, so the written fault is output only and is not rebuilt when read.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * All objects marked as an throwable type will be handled as an exception type.
 * An exception will be handled as an object anyway. This apply solely as an
 * error return.
 * 
 */
public class ThrowableType extends WSType {

    public ThrowableType(Class<?> javaType) {
        super(javaType);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isContainerType() {
        return false;
    }
    
    /**
     * Writes one optional xsd string child; maxOccures is passed as text so stackTrace can be
     * unbounded.
     */
    private void emitSimpleAttribute(final XMLStreamWriter streamWriter, 
            final String name, final String xmlSchemaType, final String maxOccures) throws XMLStreamException {
        streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
        streamWriter.writeAttribute("name", name);
        streamWriter.writeAttribute("type", "xsd:" + xmlSchemaType);
        streamWriter.writeAttribute("minOccurs", "0");
        streamWriter.writeAttribute("maxOccurs", maxOccures);
        streamWriter.writeEndElement();
        
        
    }
    /** {@inheritDoc} */
    @Override
    public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException {
        streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "complexType");
        streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "sequence");
        emitSimpleAttribute(streamWriter, "message", "string", "1");
        emitSimpleAttribute(streamWriter, "localizedMessage", "string", "1");
        emitSimpleAttribute(streamWriter, "stackTrace", "string", "unbounded");
        emitSimpleAttribute(streamWriter, "cause", "string", "1");
        streamWriter.writeEndElement(); // sequence
        streamWriter.writeEndElement(); // complex type
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException {
        // A null throwable writes no elements at all, not even empty ones.
        if (object == null) return;
        
        Throwable t = (Throwable) object;
        objectEmitter.createElement("message");
        objectEmitter.writeContent(t.getMessage());
        objectEmitter.closeElement();
        
        objectEmitter.createElement("localizedMessage");
        objectEmitter.writeContent(t.getLocalizedMessage());
        objectEmitter.closeElement();
        StackTraceElement[] element = t.getStackTrace();
        if (element != null) {
            for (int i=0;i<element.length;i++)
            {
                objectEmitter.createElement("stackTrace");
                // Each stack frame becomes its own stackTrace element of the form
                // class.method(file:line), e.g. a.B.run(B.java:12); an unknown file name prints as
                // null.
                objectEmitter.writeContent(element[i].getClassName() 
                        + "." + element[i].getMethodName() + "(" 
                        + element[i].getFileName() + ":" 
                        + element[i].getLineNumber() + ")");
                objectEmitter.closeElement();
            } 
        }
        // The cause element is always written, empty when there is no cause, and keeps only the
        // cause's message, not its type or trace.
        objectEmitter.createElement("cause");
        if (t.getCause() != null) {
            objectEmitter.writeContent(t.getCause().getMessage());                
        }
        objectEmitter.closeElement();

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object readObject(ObjectReader objectEmitter) throws WSException {
        // Makes no reader call and returns null, so any written fault content is left unread here.
        return null;
    }
}
