/*
 * Stores the raw bytes of an XML schema together with the target namespace, which is parsed from
 * the root schema element each time a definition is set. Externally it is written as the schema
 * bytes, followed, for imported schemas only, by a marker, a format version byte, the import
 * source reference and its revision; readFromExternal splits that layout again. Importing from
 * another scenario takes over content and namespace and records source and revision, while
 * reference changes rewrite the schema bytes through dedicated parsers.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class is used to save an XML schema.
 * The targetNamespace is also read from the XSD on assignment.
 * <p> 
 *
 */
public class XMLSchema  extends ScenarioElementImpl implements ExternalPersistence, ImportableScenarioElement{
  
  /**
   * Separator written after the schema bytes when import data follows; readFromExternal takes the
   * schema as everything before it.
   */
  public static final byte[] MARK_BYTES = {0};
  
  //property id for the target namespace
  public static final String TARGET_NAMESPACE_PROP = "targetNamespace";
  public static final String IMPORT_SOURCE_PROP = "importSource";
  
  public final static String TYPE_NAME = "XMLSchema";

  /**
   * the content of the XML schema element
   */
  private byte[] content;
  
  /**
   * the target namespace of the schema element
   */
  private String targetNamespace;
  
  public XMLSchema(String processSenarioID, long ID) {
    super(processSenarioID, ID);
  }


  @Override
  public String toString(){
    String result = super.toString();
    // Appends the namespace only when it is non-empty, e.g. " (target namespace = urn:a)".
    if(targetNamespace!=null&&!targetNamespace.equals(""))
      return result+" (target namespace = "+targetNamespace+')';
    return result;
  }


  @Override
  public boolean setInfoProperties(ScenarioElementInfo info){
    boolean changed = super.setInfoProperties(info);
    // Publishes the namespace as an info property; the result is true if either the superclass or
    // this property changed.
    if(info.setProperty(TARGET_NAMESPACE_PROP,targetNamespace)) changed=true;
    return changed;
  }

  @Override
  public Reference<XMLSchema> getReference() {
    return new Reference<XMLSchema>(this);
  }
  
  @Override
  public final String getType(){
    return TYPE_NAME;
  }
  
  public void setSchemaDefinition(byte[] schema) throws EpiBaseException {
    // Parsing happens first, so a schema that fails to parse throws before either content or
    // namespace is replaced.
    this.targetNamespace = readTargetNamespace(schema);
    this.content = schema;
  }
  
  /**
   * read the target namespace of an schema definition
   * @param schema the schema definition
   * @return the target namespace, or an empty string if none is declared
   * @throws EpiBaseException if the schema couldn't be parsed
   */
  private String readTargetNamespace(byte[] schema) throws EpiBaseException{
    String targetNamespace=null;
    XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
    // External entities are switched off before the reader is created, so entities declared in the
    // schema are not fetched from outside.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    InputStream input = new ByteArrayInputStream(schema);
    
    try {
      XMLStreamReader xmlReader = factory.createXMLStreamReader(input);
      String schemaNamespace = XMLConstants.W3C_XML_SCHEMA_NS_URI;

      int eventType = xmlReader.next();
      // Skips events before the first element, such as comments or processing instructions.
      while(eventType != XMLStreamReader.START_ELEMENT) {
        eventType = xmlReader.next();
      }
      // The root must be schema in the W3C XML Schema namespace; anything else raises an
      // XMLStreamException, reported as a TechnicalException.
      xmlReader.require(XMLStreamReader.START_ELEMENT, schemaNamespace,
          "schema");

      // Reads the unqualified attribute; when it is absent the result is an empty string, so a
      // parsed schema never has a null namespace.
      targetNamespace = xmlReader.getAttributeValue(null, "targetNamespace");
      if(targetNamespace==null)
        targetNamespace="";
      xmlReader.close();
    }
    catch(XMLStreamException xse) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.couldn't_parse_xml_schema"), xse, false);
    }
    return targetNamespace;
  }
  
  public byte[] getContentBytes() {
    return this.content;
  }

  public String getTargetNamespace() {
    return targetNamespace;
  }

  @Override
  public void readFromExternal(InputStream in) throws EpiBaseException {
    try {
      BufferedInputStream buffered = new BufferedInputStream(in);
      // Without a marker the whole stream is the schema and the import fields keep their previous
      // values.
      StreamHelper.Result result = StreamHelper.readContentUntil(buffered, MARK_BYTES);
      setSchemaDefinition(result.getContent());
      if (result.isMarkerFound()) {
        
        // skip the format version
        buffered.read();
        this.importSource = StreamHelper.readReference(buffered,XMLSchema.class);
        this.importRevision = StreamHelper.readLong(buffered);
      }
    }
    catch (EpiBaseException e) {
      // Exceptions from parsing pass through unchanged; any other failure is wrapped in a
      // TechnicalException.
      throw e;
    }
    catch (Exception e) {
      throw new TechnicalException("Failed to read schema", e, false);
    }
  }

  @Override
  public void writeToExternal(OutputStream out) throws EpiBaseException {
    try {
      out.write(getContentBytes());
      // The trailer is written only for imported schemas, in the order readFromExternal expects:
      // marker, version byte, reference, revision.
      if (importSource != null) {
        out.write(MARK_BYTES);
        out.write(CURRENT_VERSION);
        StreamHelper.writeReference(out, importSource);
        StreamHelper.writeLong(out, importRevision);
      }
    }
    catch (IOException e) {
      throw new TechnicalException("Failed to write schema", e, false);
    }
  }
  

  
  /**
   * source element and revision this schema was imported from
   */
  private Reference<?> importSource = null;
  /**
   * Revision of the source at import time; 0 while the schema is not imported.
   */
  private long importRevision = 0;
  /**
   * Format byte written after the marker.
   */
  static final byte CURRENT_VERSION = (byte)1; 
  
  @Override
  public long getImportRevision() {
    return importRevision;
  }
  
  @Override
  public void importFromOtherScenario(ScenarioElement other) throws EpiBaseException {
    // The classes must match exactly, so a subclass instance is rejected.
    if (this.getClass() != other.getClass()) {
      throw new ConfigurationException("Invalid environment entry supplied. The elements must have the same type");
    }
    XMLSchema mtOther = (XMLSchema) other;
    // Recording the source reference makes isImported return true.
    importRevision = other.getRevisionNumber();
    importSource = other.getReference();
    
    this.content = mtOther.content;
    this.targetNamespace = mtOther.targetNamespace;
    for (int i = 0; i < mtOther.content.length; ++i) {
      content[i] = mtOther.content[i];
    }
  }
  
  @Override
  public boolean isImported() {
    return importSource != null;
  }

  @Override
  public Reference<?> getImportSource() {
    return importSource;
  }
  

  @Override
  public void changeReferences(ProcessScenarioReader scenario, String scenarioIdentifier) throws EpiBaseException {
    // Parses the bytes and replaces the content only when references were found; otherwise the
    // content stays as it was.
    MessageTypeReferenceUpdater handler = new MessageTypeReferenceUpdater(scenarioIdentifier);
    handler.parse(content);
    if (handler.foundReferences()) {
      content = handler.getReplacedSchema();
    }
  }
  
  @Override
  public void updateReferences(ProcessScenarioReader scenario, ReferenceTranslator referenceTranslator) throws EpiBaseException {
    // Translates the group reference first, then rewrites message type references in the schema
    // bytes with the same translator.
    setGroup((Reference) referenceTranslator.translateReference(getGroup()));
    MessageTypeScenarioReplacer handler = new MessageTypeScenarioReplacer(referenceTranslator);
    handler.parse(content);
    if (handler.foundReferences()) {
      content = handler.getReplacedSchema();
    }
  }

  public boolean isUseRuntimeLink() {
    return false;
  }

}
