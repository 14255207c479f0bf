/*
 * Maps Java object arrays to repeated XML elements and passes each entry to the element type.
 * Inside another container, the entries are wrapped as "array.entry" elements and the schema nests
 * an anonymous complex type. At top level, the entries repeat under the owning element's own name.
 * Reading collects entries until no further matching element exists, then returns an array typed
 * by the element type's Java class.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ArrayType extends WSType implements IteratorType
{
        // the contained type
        private WSType containerType;
        
        static final String CONTAINER_NAME = "array.entry";

        public ArrayType(WSType containerType, Class<?> javaType)
        {
        	super(javaType);
            this.containerType=containerType;
            // Registering itself as the element type's container switches nested types, such as
            // AnySimpleType or an inner ArrayType, to their in-container schema and element names.
            containerType.setContainer(this);
            
        }

        @Override
        public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException
        {
        	// Nested case: the current element gets a complex type with one unbounded
        	// "array.entry" child carrying the element type; the three end calls close that
        	// element, the sequence and the complexType.
        	if(container!=null)
        	{
        		streamWriter.writeAttribute("minOccurs", "0");
                streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "complexType");
                streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "sequence");
                streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
                streamWriter.writeAttribute("name", CONTAINER_NAME);
        	}
            streamWriter.writeAttribute("minOccurs", "0");
            streamWriter.writeAttribute("maxOccurs", "unbounded");
            containerType.emitSchema(streamWriter);
            if(container!=null)
        	{
                streamWriter.writeEndElement();
                streamWriter.writeEndElement();
            	streamWriter.writeEndElement();
        	}
        }
        
        @Override
        public boolean isContainerType()
        {
        	return true;
        }
       
        @Override
		public String toString()
        {
        	return "[ ]{"+containerType.toString()+"}";
        }
        
        
        @Override
		public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException
        {
            if (object==null)
            {
                return;
            }
            // Only reference arrays are accepted; a primitive array such as int[] fails this cast
            // with ClassCastException.
            Object[] collection = (Object[])object;

            // For example, a top-level String[] parameter named test writes one test element per
            // entry, while the same array inside another array writes array.entry elements.
            String elementName=(container!=null)?CONTAINER_NAME:parent.getName();
            
            for (Object element : collection)
            {
                objectEmitter.createElement(elementName);
                containerType.writeObject(objectEmitter, element);
                objectEmitter.closeElement();
            }
            
            
        }
        
        @Override
        public Object readObject(ObjectReader objectReader) throws WSException
        {
            List<Object> collection = new ArrayList<Object>();

            String elementName=(container!=null)?CONTAINER_NAME:parent.getName();

            // Each iteration relies on the reader advancing past the element just consumed; when
            // no element matches, the result is a zero-length array rather than null.
            while(objectReader.hasElement(elementName))
            {
            	objectReader.openElement(elementName);
        		collection.add(containerType.readObject(objectReader));
        		objectReader.closeElement();
            }
            // Array.newInstance gives the result the element type's runtime class, such as
            // String[] instead of Object[], so it can be passed where that array type is declared.
            return collection.toArray((Object[])Array.newInstance(containerType.javaType, collection.size()));
        }
        

}
