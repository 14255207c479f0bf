/*
 * Describes a map field as a repeated entry element that holds a key element followed by a value
 * element, and converts maps to and from that shape. The key type and the value type both get this
 * map as their container. At top level the entries are named after the field; when nested, each is
 * named map.entry and wrapped in an anonymous sequence. Reading always builds a HashMap.
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class MapType extends WSType
{
  /**
   * The key type.
   */
  private WSType keyType;

  /**
   * The value type.
   */
  private WSType valueType;

  /**
   * The container type name when writing into schema.
   */
  final static String CONTAINER_NAME = "map.entry";

  /**
   * Constructors.
   */
  public MapType(WSType keyType, WSType valueType)
  {
    super(Map.class);
    this.keyType = keyType;
    this.valueType = valueType;
    this.keyType.setContainer(this);
    this.valueType.setContainer(this);
  }

  @Override
  public boolean isContainerType()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return "Map(" + keyType.toString() + "," + valueType + ")";
  }

  @Override
  public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException
  {
    if (container != null)
    {
      // MaxOccurs will build in the container
      streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "complexType");
      streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "sequence");
      streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
      streamWriter.writeAttribute("name", CONTAINER_NAME);
    }

    // These bounds apply to the field element at top level, or to the map.entry element when
    // nested, and are written before its complexType child opens.
    streamWriter.writeAttribute("minOccurs", "0");
    streamWriter.writeAttribute("maxOccurs", "unbounded");

    // Each entry's type is an anonymous sequence of exactly one key element followed by one value
    // element, the same order that writeObject and readObject use.
    streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "complexType");
    streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "sequence");
    streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
    streamWriter.writeAttribute("name", "key");
    keyType.emitSchema(streamWriter);
    streamWriter.writeEndElement();

    streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "element");
    streamWriter.writeAttribute("name", "value");
    valueType.emitSchema(streamWriter);
    streamWriter.writeEndElement();

    streamWriter.writeEndElement();
    streamWriter.writeEndElement();

    if (container != null)
    {
      streamWriter.writeEndElement();
      streamWriter.writeEndElement();
      streamWriter.writeEndElement();
    }
  }

  @Override
  public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException
  {
    String elementName;
    if (container != null)
    {
      elementName = CONTAINER_NAME;
    }
    else
    {
      elementName = parent.getName();
    }

    // The element name is chosen before the null check, and a null map writes nothing.
    @SuppressWarnings("unchecked")
    Map<Object, Object> map = (Map<Object, Object>)object;
    if (object == null)
    {
      return;
    }
    // Example: a top-level field prices holding {a=1} is written as
    // <prices><key>a</key><value>1</value></prices>. Entry order follows the map's own iteration.
    for (Map.Entry<Object, Object> element : map.entrySet())
    {
      objectEmitter.createElement(elementName);
      objectEmitter.createElement("key");
      keyType.writeObject(objectEmitter, element.getKey());
      objectEmitter.closeElement();
      objectEmitter.createElement("value");
      valueType.writeObject(objectEmitter, element.getValue());
      objectEmitter.closeElement();
      objectEmitter.closeElement();
    }
  }

  @Override
  public Object readObject(ObjectReader objectReader) throws WSException
  {
    Map<Object, Object> map = new HashMap<Object, Object>();
    String elementName;

    if (container != null)
    {
      elementName = CONTAINER_NAME;
    }
    else
    {
      elementName = parent.getName();
    }

    while (objectReader.hasElement(elementName))
    {
      Object key = null;
      Object value = null;
      // Each entry must contain key before value, because the two are opened in that order.
      objectReader.openElement(elementName);
      objectReader.openElement("key");
      key = keyType.readObject(objectReader);
      objectReader.closeElement();
      objectReader.openElement("value");
      value = valueType.readObject(objectReader);
      objectReader.closeElement();

      // A repeated key overwrites the earlier entry's value, so the map can hold fewer entries
      // than the XML.
      map.put(key, value);

      objectReader.closeElement();
    }
    return map;
  }
}
