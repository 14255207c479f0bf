/*
 * Collects the operations and class types of one document-literal SOAP interface and renders them
 * as an XML schema and as a WSDL description. Operations are kept by name, and class types live in
 * a map that callers fill through getTypeContext. emitSchema writes every class type and then
 * every operation into one xsd:schema for the interface namespace. getWSDLBase embeds that schema
 * and adds a request and a response message, a port type operation and a SOAP binding entry for
 * each operation. Both outputs read the maps at call time, so all operations and types have to be
 * registered first.
 */
package emds.webservice.type;

import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.impl.util.XMLHelper;
import emds.util.OrchestraFactoryLoader;
import emds.util.wsdl.BindingType;
import emds.util.wsdl.SOAPBinding;
import emds.util.wsdl.SOAPBody;
import emds.util.wsdl.SOAPMethodBinding;
import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLMessage;
import emds.util.wsdl.WSDLMethodBinding;
import emds.util.wsdl.WSDLOperation;
import emds.util.wsdl.WSDLPart;
import emds.util.wsdl.WSDLPortType;
import emds.util.wsdl.WSDLService;
import emds.util.wsdl.WSDLType;
import emds.webservice.factory.WSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class InterfaceDesc
{
  /**
   * Map of {@link String} to {@link Operation}.
   */
  private Map<String, Operation> operationList = new HashMap<String, Operation>();

  /**
   * The namespace of the interface
   */
  private String namespace;

  /**
   * The document literal web service pure name without the namespace.
   */
  private String name;

  /**
   * The context of all the type defined in the interface
   */
  private Map<String, ClassType> typeContext = new HashMap<String, ClassType>();

  /**
   * Constructors
   */
  public InterfaceDesc(String namespace, String name)
  {
    this.namespace = namespace;
    this.name = name;
  }

  public String getNamespace()
  {
    return namespace;
  }

  public void setNamespace(String namespace)
  {
    this.namespace = namespace;
  }

  /**
   * The first operation registered under a name is kept; a later one with the same name is ignored
   * rather than replacing it.
   */
  public void addOperation(Operation operation) throws WSException
  {
    if (operationList.containsKey(operation.getName()))
    {
      return;
    }
    operationList.put(operation.getName(), operation);
  }

  public void emitSchema(OutputStream out) throws XMLStreamException
  {
    XMLOutputFactory xof = OrchestraFactoryLoader.newXMLOutputFactory();
    XMLStreamWriter streamWriter = xof.createXMLStreamWriter(out, "UTF-8");
    streamWriter.writeStartDocument("UTF-8", "1.0");
    streamWriter.writeStartElement("xsd", "schema", "http://www.w3.org/2001/XMLSchema");
    streamWriter.writeNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
    streamWriter.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
    streamWriter.writeAttribute("targetNamespace", namespace);
    streamWriter.writeAttribute("xmlns:tns", namespace);
    // With elementFormDefault set to qualified, local elements declared in this schema also belong
    // to the target namespace.
    streamWriter.writeAttribute("elementFormDefault", "qualified");

    // Both maps are HashMaps, so the order of type and operation definitions in the schema is not
    // guaranteed.
    for (ClassType entry : typeContext.values())
    {
      entry.emitSchema(streamWriter);
    }

    for (Operation operation : operationList.values())
    {
      operation.emitSchema(streamWriter);
    }

    streamWriter.writeEndElement();

    streamWriter.writeEndDocument();

    // Closing an XMLStreamWriter does not close the underlying stream, so the caller still owns
    // out.
    streamWriter.close();
  }

  public Element emitSchema() throws XMLStreamException, SAXException, IOException
  {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    ByteArrayInputStream bIn = null;
    Document doc = null;
    // The schema is serialized into memory and then parsed into a DOM document, so it can be
    // embedded as an element in the WSDL.
    emitSchema(bOut);
    bIn = new ByteArrayInputStream(bOut.toByteArray());
    doc = XMLHelper.getDocumentBuilder().parse(bIn);
    bIn.close();
    return doc.getDocumentElement();
  }

  public Operation getOperation(String name)
  {
    return operationList.get(name);
  }

  @Override
  public String toString()
  {
    // Each operation's text ends with a newline; with no operations the result is an empty string.
    StringBuilder result = new StringBuilder();
    for (Operation operation : operationList.values())
    {
      result.append(operation.toString());
      result.append("\n");
    }
    return result.toString();
  }

  /**
   * Example: namespace "urn:shop" with name "Orders" gives the port type {urn:shop}OrdersPort,
   * which getWSDLBase reuses for the port type and its binding.
   */
  public QName getStandardPortType()
  {
    return new QName(namespace, name + "Port");
  }

  public WSDLComposition getWSDLBase() throws XMLStreamException, SAXException, IOException
  {
    QName portTypeName = getStandardPortType();
    // Continuing the example, the binding becomes {urn:shop}OrdersSoapBinding, the service becomes
    // {urn:shop}Orders, and the WSDL identifier and main WSDL key become "urn:shop:Orders".
    QName bindingName = new QName(namespace, name + "SoapBinding");
    QName serviceName = new QName(namespace, name);

    WSDLComposition wsdlComp = new WSDLComposition();
    WSDLPortType portType = new WSDLPortType(portTypeName);
    WSDLBinding binding = new WSDLBinding(portTypeName, bindingName, BindingType.SoapBinding);

    WSDL wsdl = wsdlComp.getWSLD(namespace);
    wsdl.setIdentifier(namespace + ":" + name);
    wsdlComp.setMainWSDL(namespace + ":" + name);

    // add schema
    WSDLType schema = new WSDLType(emitSchema());
    // The schema added here was rendered during this call, so types or operations added later do
    // not appear in the returned composition.
    wsdl.add(schema);

    SOAPBinding soapBindig = new SOAPBinding();
    soapBindig.setDefaultStyle("document"); // doclit
    soapBindig.setSoapVersion("Soap 1.1");
    soapBindig.setTransport("http://schemas.xmlsoap.org/soap/http");
    binding.setBindingSpecific(soapBindig);

    // Operations
    for (Operation operation : operationList.values())
    {
      // Messages
      QName requestMessageName = new QName(namespace, operation.getName() + ".Request");
      QName responseMessageName = new QName(namespace, operation.getName() + ".Response");
      // Request
      List<WSDLPart> requestList = new ArrayList<WSDLPart>();
      // For an operation named "submit", the messages are submit.Request and submit.Response. Each
      // has a single part named parameter, built from the message's own qualified name.
      WSDLPart reqPart = new WSDLPart("parameter", requestMessageName, false);
      requestList.add(reqPart);
      WSDLMessage requestMessage = new WSDLMessage(requestMessageName, requestList);
      wsdlComp.add(requestMessage);
      // Response
      List<WSDLPart> responseList = new ArrayList<WSDLPart>();
      WSDLPart respPart = new WSDLPart("parameter", responseMessageName, false);
      responseList.add(respPart);
      WSDLMessage responseMessage = new WSDLMessage(responseMessageName, responseList);
      wsdlComp.add(responseMessage);

      // PortType
      WSDLOperation wsdlOperation =
        new WSDLOperation(operation.getName(), requestMessageName, responseMessageName, ServiceExchangePattern.REQUEST_RESPONSE);
      // Every operation is declared request-response, with the two messages as its input and
      // output.
      portType.add(wsdlOperation);

      // Binding
      // soap specific input
      SOAPMethodBinding soapMethodBinding = new SOAPMethodBinding();
      soapMethodBinding.setStyle(soapBindig.getDefaultStyle());
      // The SOAPAction is the bare operation name, and the style is copied from the binding
      // default, which is document.
      soapMethodBinding.setSoapAction(operation.getName());

      SOAPBody inputBody = new SOAPBody();
      inputBody.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
      inputBody.setUse("literal");
      soapMethodBinding.setInput(inputBody);

      // soap specific output
      SOAPBody outputBody = new SOAPBody();
      outputBody.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
      outputBody.setUse("literal");
      soapMethodBinding.setOutput(outputBody);

      WSDLMethodBinding methodBinding = new WSDLMethodBinding(operation.getName(), soapMethodBinding);
      binding.add(methodBinding);
    }

    // Port type, binding and service are added only after the loop has filled the port type and
    // the binding with all operations.
    wsdlComp.add(portType);
    wsdlComp.add(binding);
    wsdlComp.add(new WSDLService(serviceName));
    return wsdlComp;
  }

  /**
   * Returns the map itself, so entries that callers put into it are what emitSchema later writes.
   */
  public Map<String, ClassType> getTypeContext()
  {
    return typeContext;
  }
}
