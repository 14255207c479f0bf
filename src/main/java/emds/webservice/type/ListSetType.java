/*
 * Describes a List or Set field whose entries share one element type, and converts it to schema
 * and XML and back. Used directly on a field, the entries repeat as elements named after the
 * field. Nested in another container, each entry is wrapped in a collection.entry element. Reading
 * and writing choose that name the same way, from container and parent.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ListSetType extends WSType implements IteratorType
{
  /**
   * The wrapped container type.
   */
  private WSType containerType;

  /**
   * The container name when used in schema, map, collections.
   */
  final static String CONTAINER_NAME = "collection.entry";

  /**
   * Constructors.
   * @param collectionClass
   * @param containerType
   */
  public ListSetType(Class<?> collectionClass, WSType containerType)
  {
    super(collectionClass);
    this.containerType = containerType;
    // Registering this list as the container lets the element type's own schema output depend on
    // being nested.
    this.containerType.setContainer(this);
  }

  @Override
  public boolean isContainerType()
  {
    return true;
  }

  @Override
  public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException
  {
    if (container != null)
    {
      // This minOccurs belongs to the enclosing element and must be written before the complexType
      // child opens. A ListSetType container has already written minOccurs on that element, so it
      // is not repeated here.
      if (!(container instanceof ListSetType) && !(container instanceof ArrayType))
      {
        streamWriter.writeAttribute("minOccurs", "0");
      }
      streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "complexType");
      streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "sequence");
      streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
      streamWriter.writeAttribute("name", CONTAINER_NAME);
    }
    // These bounds land on the field element itself when the list is top-level, or on the
    // collection.entry element when it is nested.
    streamWriter.writeAttribute("minOccurs", "0");
    streamWriter.writeAttribute("maxOccurs", "unbounded");

    this.containerType.emitSchema(streamWriter);

    if (container != null)
    {
      streamWriter.writeEndElement();
      streamWriter.writeEndElement();
      streamWriter.writeEndElement();
    }
  }

  @Override
  public String toString()
  {
    return this.javaType.getName() + " - " + this.containerType.toString();
  }

  @Override
  public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException
  {
    if (object == null)
    {
      return;
    }
    Collection collection = (Collection)object;
    String elementName;
    if (container != null)
    {
      elementName = CONTAINER_NAME;
    }
    else
    {
      elementName = parent.getName();
    }
    // Example: a top-level field tags holding ["a","b"] is written as two sibling tags elements,
    // one per entry. A null entry aborts the write with the path to the root.
    for (Object element : collection)
    {
      if (element == null)
      {
        String typeName = "<unknown>";
        if (containerType != null)
        {
          typeName = containerType.getJavaType().getCanonicalName();
        }
        throw new WSException("Failed to write collection of type " + typeName + " It contains a null object. That is not allowed. Path from root "
          + objectEmitter.getPathToRoot());
      }
      objectEmitter.createElement(elementName);
      this.containerType.writeObject(objectEmitter, element);
      objectEmitter.closeElement();
    }
  }

  private Collection<Object> createCollection() throws WSException
  {
    try
    {
      // The concrete class is picked by what the declared type accepts: List, Collection or
      // ArrayList get an ArrayList, and Set or HashSet get a HashSet. LinkedList or TreeSet match
      // neither branch and fail.
      if (javaType.isAssignableFrom(ArrayList.class))
      {
        return new ArrayList<Object>();
      }
      else if (javaType.isAssignableFrom(HashSet.class))
      {
        return new HashSet<Object>();
      }
    }
    catch (Exception ex)
    {
      throw new WSException("Failed to create collection object");
    }
    throw new WSException("Failed to create collection object. Java-Type not assignable");
  }

  @Override
  public Object readObject(ObjectReader objectReader) throws WSException
  {
    Collection<Object> collection = createCollection();
    String elementName;

    if (container != null)
    {
      elementName = CONTAINER_NAME;
    }
    else
    {
      elementName = parent.getName();
    }

    // Reads consecutive elements with the entry name; when none are present, the result is an
    // empty collection.
    while (objectReader.hasElement(elementName))
    {
      objectReader.openElement(elementName);
      collection.add(containerType.readObject(objectReader));
      objectReader.closeElement();
    }
    return collection;
  }

  @Override
  public Object createNullObject() throws WSException
  {
    // Returns a fresh empty collection of the kind createCollection picks, never null.
    return createCollection();
  }
}
