/*
 * Maps a Java enum to an XML schema string restricted to the enum's constants, and converts values
 * to and from element text. At construction it looks up two optional hooks on the enum class by
 * reflection: a public fromString(String) for reading and a public one-argument toString taking
 * the enum's own type for writing. When a hook is absent, reading falls back to Enum.valueOf and
 * writing falls back to the constant's name().
 */
package emds.webservice.type;

import emds.webservice.factory.WSException;
import emds.webservice.transformer.ObjectReader;
import emds.webservice.transformer.ObjectWriter;

import java.lang.reflect.Method;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class EnumType extends WSType implements Cloneable
{
  private Method staticEnumGetterMethod;

  private Method staticEnumSetterMethod;

  public EnumType(Class<Enum<? extends Enum>> javaType) throws WSException
  {
    super(javaType);
    initGetterMethod(javaType);
    initSetterMethod(javaType);
  }

  private void initSetterMethod(Class<Enum<? extends Enum>> javaType) throws WSException
  {
    try
    {
      // getMethod with the enum class as the parameter type matches only a public toString
      // overload that takes one value of that enum. The plain no-argument toString never matches,
      // so an enum without such an overload leaves this field null.
      staticEnumSetterMethod = javaType.getMethod("toString", javaType);
    }
    catch (NoSuchMethodException e)
    {
      staticEnumSetterMethod = null;
    }
    catch (Exception e)
    {
      throw new WSException("Failed to create enum type", e);
    }
  }

  private void initGetterMethod(Class<Enum<? extends Enum>> javaType) throws WSException
  {
    try
    {
      staticEnumGetterMethod = javaType.getMethod("fromString", String.class);
    }
    catch (NoSuchMethodException e)
    {
      staticEnumGetterMethod = null;
    }
    catch (Exception e)
    {
      throw new WSException("Failed to create enum type", e);
    }
  }

  @Override
  public boolean isContainerType()
  {
    return false;
  }

  @SuppressWarnings({ "unchecked" })
  @Override
  public void emitSchema(XMLStreamWriter streamWriter) throws XMLStreamException
  {
    // Occurrence bounds are written only for a value that sits directly in a non-standalone
    // parent. They must precede the restriction child element; inside a container type this step
    // is skipped.
    if ((container == null) && (!parent.isStandalone()))
    {
      streamWriter.writeAttribute("minOccurs", "0");
      streamWriter.writeAttribute("maxOccurs", "1");
    }
    Class<Enum<? extends Enum>> javaType = (Class<Enum<? extends Enum>>)getJavaType();
    // getEnumConstants returns null when the class is not an enum type, which selects the plain
    // xsd:string branch.
    Object[] enumValues = javaType.getEnumConstants();
    if (enumValues != null)
    {
      streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "restriction");
      streamWriter.writeAttribute("base", "xsd:string");
      for (Object enumEntry : enumValues)
      {
        streamWriter.writeStartElement("http://www.w3.org/2001/XMLSchema", "enumeration");
        streamWriter.writeAttribute("value", enumEntry.toString());
        streamWriter.writeEndElement();
      }
      streamWriter.writeEndElement();
    }
    else
    {
      // if there no type provided in an enum object then we define it as a simple string type
      streamWriter.writeAttribute("type", "xsd:string");
    }
  }

  @Override
  public void writeObject(ObjectWriter objectEmitter, Object object) throws WSException
  {
    String value = null;
    try
    {
      if (object != null)
      {
        if (staticEnumSetterMethod != null)
        {
          // The value serves as both the receiver and the argument of the one-argument toString. A
          // null result falls through to name().
          value = (String)staticEnumSetterMethod.invoke(object, object);
        }
        if (value == null)
        {
          Enum enumValue = (Enum)object;
          value = enumValue.name();
        }
        objectEmitter.writeContent(value);
      }
    }
    catch (Exception e)
    {
      // Any failure, including a hook that returns a non-String, is reported with the value and
      // the writer's path.
      throw new WSException("Failed to write enum value " + object + " in field " + objectEmitter.getPathToRoot());
    }
  }

  @Override
  public Object readObject(ObjectReader objectReader) throws WSException
  {
    String name = objectReader.readContent();
    @SuppressWarnings("unchecked")
    Class<Enum> enumType = (Class<Enum>)javaType;
    try
    {
      if (staticEnumGetterMethod != null)
      {
        // The hook is invoked with a null receiver, so fromString has to be static.
        return staticEnumGetterMethod.invoke(null, name);
      }
      else
      {
        // valueOf throws for a name that matches no constant or for missing text, and either case
        // lands in the catch.
        return Enum.valueOf(enumType, name);
      }
    }
    catch (Exception e)
    {
      throw new WSException("Failed to find enum value " + name + " in field " + objectReader.getPath());
    }
  }

}
