package emds.util.type;

import emds.util.OrchestraFactoryLoader;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class to build a schema based on parameter definitions typically from the boundary interface of an activity. The class uses a
 * stream notation to emit the schema.
 * <p/>
 * Message parameters are presented as string elements on the schema.
 *
 */
public class ParameterSchemaEmitter
{
  private XMLStreamWriter streamWriter = null;

  /** The namespace to use. */
  private String namespace;

  private String element;

  /**
   * Constructor.
   *
   * @param namespace the target namespace of the schema.
   * @param element the name of the root element in the schema.
   * @param output the output stream to write the schema to
   * @throws XMLStreamException a problem with the stream writer has occured
   */
  public ParameterSchemaEmitter(String namespace, String element, OutputStream output) throws XMLStreamException
  {
    this.namespace = namespace;
    this.element = element;
    XMLOutputFactory xof =  OrchestraFactoryLoader.newXMLOutputFactory();
    // This encoding must match the "UTF-8" declared later in writeStartDocument.
    this.streamWriter = xof.createXMLStreamWriter(output, "UTF-8");
    // setDefaultNamespace and setPrefix only bind names inside the writer. The actual xmlns
    // declarations are written as attributes in convertToSchema.
    this.streamWriter.setDefaultNamespace("http://www.w3.org/2001/XMLSchema");
    this.streamWriter.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
  }

  /**
   * Converts the parameters to a document schema.
   *
   * @param parameters the parameters to convert.
   * @throws XMLStreamException
   */
  public void convertToSchema(List<Parameter> parameters) throws XMLStreamException
  {
    this.streamWriter.writeStartDocument("UTF-8", "1.0");
    this.streamWriter.writeStartElement("schema");
    // The default namespace and xsd both map to XML Schema, so unprefixed names and type values
    // such as "string" resolve to schema built-ins.
    this.streamWriter.writeAttribute("xmlns", "http://www.w3.org/2001/XMLSchema");
    this.streamWriter.writeAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

    this.streamWriter.writeAttribute("targetNamespace", this.namespace);
    this.streamWriter.writeStartElement("element");
    this.streamWriter.writeAttribute("name", this.element);

    // With no parameters, the element gets no complexType, which in XML Schema means its type is
    // anyType.
    if (parameters.size() > 0)
    {
      this.streamWriter.writeStartElement("complexType");

      this.streamWriter.writeStartElement("sequence");
      for (Parameter param: parameters)
      {
        convertParameter(param);
      }
      this.streamWriter.writeEndElement();  // end of sequence
      this.streamWriter.writeEndElement();  // end of complexType
    }

    this.streamWriter.writeEndElement();  // end of element

    this.streamWriter.writeEndElement();  // end of schema

    this.streamWriter.writeEndDocument();

    this.streamWriter.flush();
    // Closing the StAX writer does not close the underlying stream. The emitter can be used only
    // once, since later writes hit a closed writer.
    this.streamWriter.close();
  }

  /**
   * Convert a single parameter to a schema representation.
   * <p/> Conversion is as follows:
   * <ul>
   * <li>Message -&gt; string
   * <li>Other types -&gt; their type name
   * </ul>
   *
   * @param parameter the parameter to convert
   * @throws XMLStreamException problem with the streamWriter
   */
  private void convertParameter(Parameter parameter) throws XMLStreamException
  {
    this.streamWriter.writeStartElement("element");
    this.streamWriter.writeAttribute("name", parameter.getName());

    if (parameter.getType() == PropertyTypes.MESSAGE)
    {
      this.streamWriter.writeAttribute("type", "string");
    }
    else
    {
      // The type name is written unprefixed, so it resolves against the XML Schema default
      // namespace declared above.
      this.streamWriter.writeAttribute("type", parameter.getType().getTypename());
    }

    // maxOccurs is omitted, so each parameter occurs at most once.
    this.streamWriter.writeAttribute("minOccurs", (parameter.isRequired() ? "1" : "0"));

    this.streamWriter.writeEndElement();  // end of element
  }
}
