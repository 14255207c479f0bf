package emds.mapping.proc;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ImportableScenarioElement;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementImpl;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceDeclaration;
import emds.util.OrchestraFactoryLoader;
import emds.util.XMLEncoder;
import emds.util.type.ArgumentTypes;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents a scenario element holding a mapping script,
 * from which Java code is created.
 * 
 */
public class MappingScript extends ScenarioElementImpl implements MessageMapping, ImportableScenarioElement {
  
   /** A list of required java class imports */
   private String[] imports;

   /** Context, which contains all namespace declaration visible within the script */  
   private BasicNamespaceContext namespaceContext;

   /** Parameterlist of this script */
   private List<Parameter> variables;

   /** Text of the script, which creates the java implementation at compile time */
   private String scriptText;

   /** Reference to a jar, containing extracted java implementations */
   private Reference<JarFile> jarFileReference;
   
   /** Defines whether this transformation may use source components in parallel */
   private boolean parallelExecution;

   /** Defines whether this transformation uses the typed process element of the target document */
   private boolean useTypedTarget;

   /**
    * Construct a new, empty mapping script.
    * @param processSenarioID The id of the process scenario
    * @param ID The id of the element
    */
   @SuppressWarnings("unchecked")
   public MappingScript(String processSenarioID, long ID) {
      super(processSenarioID, ID);
      // Empty defaults keep the getters and export free of nulls. EMPTY_LIST is immutable, so
      // replace the parameters with setProperties rather than adding to getProperties().
      imports = new String[0];
      namespaceContext = new BasicNamespaceContext();
      variables = Collections.EMPTY_LIST;
      setScriptText("");
   }
   
   /**
    * Construct a new mapping script with the given definitions.
    * @param scriptName The name of the element
    * @param namespaces  Definition all namespace context of the script
    * @param parameters  Definition of the transformation parameters 
    * @param scriptText  Code, which creates the compiled java code.
    */
   public MappingScript(String scriptName, BasicNamespaceContext namespaces, List<Parameter> parameters, String scriptText) {
      // The scenario id is null and the ID is 0, and jarFileReference stays null until
      // setJARFileRef is called. The given context and list are kept as passed.
      super(null, 0L);
      imports = new String[0];
      setName(scriptName);
      this.namespaceContext = namespaces;
      this.variables = parameters;
      this.scriptText = scriptText;
      
   }

   @Override
   public final String getType() {
      return "MessageMapping"; 
   }

   @Override
   public Reference<MessageMapping> getReference() {
      return new Reference<MessageMapping>(this);
   }
   
   public String getScriptText() {
      return scriptText;
   }
   public void setScriptText(String scriptText) {
      this.scriptText = scriptText;
   }
   
   @Override
   public List<Parameter> getProperties() {
      return variables;
   }
   
   /**
    * Return the first parameter of type MESSAGE matching the given usage pattern
    * @param type A usage pattern like defined within {@link Parameter.UsagePattern}
    * @return First parameter meeting the criteria or null
    */
   public Parameter getFirstMessageParameter(Parameter.UsagePattern type) {
      for(Parameter param : variables) {
         if(param.getType() == ArgumentTypes.MESSAGE) {
            Parameter.UsagePattern usage = param.getUsagePattern();
            // An IN_OUT message parameter matches any requested pattern, so a single IN_OUT
            // parameter can serve as both source and target. Parameters that are not of type
            // MESSAGE are skipped.
            if((usage == type) || (usage == Parameter.UsagePattern.IN_OUT)) {
               return param;
            }
         }
      }
      return null;
   }

   /**
    * Return the name of the first parameter of type MESSAGE matching the given usage pattern
    * @param type A usage pattern like defined within {@link Parameter.UsagePattern}
    * @return Name of the first parameter meeting the criteria or null
    */
   public String getFirstMessageParameterName(Parameter.UsagePattern type) {
      Parameter par = getFirstMessageParameter(type);
      return (par == null) ? null : par.getName();
   }

   public void setProperties(List<Parameter> parameters) {
      this.variables = parameters;
   }
   
   public BasicNamespaceContext getNamespaceContext() {
      return namespaceContext;
   }

   public void setNamespaceContext(BasicNamespaceContext namespaceContext) {
      this.namespaceContext = namespaceContext;
   }

   public Reference<JarFile> getJARFileRef() {
      return jarFileReference;
   }

   public void setJARFileRef(Reference<JarFile> jarFileReference) throws EpiBaseException {
      this.jarFileReference = jarFileReference;
   }


   @Override
   public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
      for(Parameter param : variables) {
         if(param.getType() == ArgumentTypes.MESSAGE) {
            Reference<MessageType> msgRef = param.getMessageType();
            // Only MESSAGE parameters with a message type contribute a reference.
            if(msgRef != null) {
               referenceList.add(msgRef);
            }
         }
      }
      // The jar reference is always added, and it is null when none has been set.
      referenceList.add(jarFileReference);
   }

   @Override
   public Reference<MessageType> getSource() {
      Parameter par = getFirstMessageParameter(Parameter.UsagePattern.INPUT);
      return (par == null) ? null : par.getMessageType();
   }

   @Override
   public Reference<MessageType> getTarget() {
      Parameter par = getFirstMessageParameter(Parameter.UsagePattern.OUTPUT);
      return (par == null) ? null : par.getMessageType();
   }

   public String[] getImports() {
      return imports;
   }

   public void setImports(String[] imports) {
      this.imports = imports;
   }

   @Override
   public boolean isParallelExecution() {
      return parallelExecution;
   }
   
   @Override
   public void setParallelExecution(boolean parallelExecution) {
      this.parallelExecution = parallelExecution;
   }

   @Override
   public boolean invokesOtherScenarioElements() {
      return false;
   }

   public boolean useTypedTarget() {
      return useTypedTarget;
   }

   public void setUseTypedTarget(boolean useTypedTarget) {
      this.useTypedTarget = useTypedTarget;
   }

   /** A reference to the original import source of the element */
   private Reference<?> importSource = null;

   /** The revision number of the element at the time at the time of
    * the last import from another source */
   private long importRevision = 0l;
   
   @Override
   public long getImportRevision() {
      return importRevision;
   }

   @Override
   public void importFromOtherScenario(ScenarioElement other) throws EpiBaseException {
      // The classes must be exactly equal, so subclass instances are rejected in either direction.
      if(getClass() != other.getClass()) {
         throw new ConfigurationException("Invalid environment entry supplied. The elements must have the same type");
      }
      
      MappingScript scriptOther = (MappingScript) other;
      // The other element's revision is recorded so that getImportRevision reports what this
      // import is based on.
      importRevision = other.getRevisionNumber();
      importSource = scriptOther.getReference();
      // The imports array, the script text and the jar reference are assigned by reference. The
      // namespace context and the parameters go through clone and cloneParameterList.
      imports        = scriptOther.imports;
      namespaceContext = scriptOther.namespaceContext.clone();
      variables      = TypeHelper.cloneParameterList(scriptOther.variables);
      scriptText     = scriptOther.scriptText;
      jarFileReference = scriptOther.jarFileReference;
      parallelExecution = scriptOther.parallelExecution;
      useTypedTarget = scriptOther.useTypedTarget;
   }

   @Override
   public boolean isImported() {
      return importSource != null;
   }
   
   @Override
   public Reference<?> getImportSource() {
      return importSource;
   }
   
   public boolean isUseRuntimeLink() {
      return false;
   }

   /**
    * Export this element to an xml representation.
    * @param scenario         The process scenario, which is used for resolving references
    * @param out              The output stream, to which the xml shall be written
    * @throws XMLStreamException 
    */
   public void export(ProcessScenario scenario, OutputStream out) throws XMLStreamException {
      XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
      // The writer encoding and the encoding declared by writeStartDocument are both ISO-8859-1
      // and have to stay identical.
      XMLStreamWriter streamWriter = factory.createXMLStreamWriter(out, "ISO-8859-1");
      streamWriter.writeStartDocument("ISO-8859-1", "1.0");
      streamWriter.writeCharacters("\n");
      XMLEncoder encoder = new XMLEncoder(streamWriter);
      String    name = getName();
      String    descr = getDescription();

      encoder.startElement("proceduralMapping");
      encoder.writeAttribute("name", name);
      
      Reference<MessageType> sourceTypeRef = getSource();
      Reference<MessageType> targetTypeRef = getTarget();
      // A type reference that cannot be loaded leaves out the attribute instead of failing the
      // export.
      if(sourceTypeRef != null) {
         MessageType sourceType = scenario.load(sourceTypeRef);
         if(sourceType != null) {
            encoder.writeAttribute("sourceType", sourceType.getMessageTypeRootName().toString());
         }
      }
      if(targetTypeRef != null) {
         MessageType targetType = scenario.load(targetTypeRef);
         if(targetType != null) {
            encoder.writeAttribute("targetType", targetType.getMessageTypeRootName().toString());
         }
      }
         
      // Scheduling is written as "par" for parallel and "ser" for serial execution.
      encoder.writeAttribute("scheduling", isParallelExecution() ? "par" : "ser");

      // If this element is imported from another element,
      // then the import source is marshalled additionally.
      if(isImported()) {
         Reference<?> importSource = getImportSource();
         encoder.writeAttribute("importSource", ReferenceConverter.marshal(importSource));
      }
      // importRevision is always written, and it is 0 for an element that has never been imported.
      encoder.writeAttribute("importRevision", Long.toString(getImportRevision()));

      if(descr != null && !descr.isEmpty()) {
         encoder.startElement("description");
         encoder.writeTextContent(descr);
         encoder.endElement();
      }
      
      for(String importClassName : imports) {
         encoder.startElement("import");
         encoder.writeTextContent(importClassName);
         encoder.endElement();
      }
      
      // write the parameters formatted as required for the export
      for(Parameter parameter : getProperties()) {
         encoder.startElement("parameter");
         encoder.writeAttribute("name", parameter.getName());
         encoder.writeAttribute("type", parameter.getType().getTypename());

         Reference<MessageType> msgTypeRef = parameter.getMessageType();
         if(msgTypeRef != null) {
            MessageType msgType = scenario.load(msgTypeRef);
            if(msgType != null) {
               encoder.writeAttribute("msgType", msgType.getMessageTypeRootName().toString());
            }
         }

         encoder.writeAttribute("required", parameter.isRequired());
         encoder.writeAttribute("usage", parameter.getUsagePattern().toString());
         encoder.writeTextContent(parameter.getDescription());
         encoder.endElement();
      }
     
      // write the namespace declarations required for the export
      List<NamespaceDeclaration> pairs = namespaceContext.getNamespacePairs(); 
      // The namespaceContext element is left out entirely when there is neither a default
      // namespace nor any prefix pair.
      if(namespaceContext.hasDefaultNamespace() || !pairs.isEmpty()) {
         encoder.startElement("namespaceContext");

         if(namespaceContext.hasDefaultNamespace()) { 
            encoder.writeAttribute("defaultNamespace", namespaceContext.getDefaultNamespace());
         }
         
         for(NamespaceDeclaration decl : pairs) {
            encoder.startElement("namespace");
            encoder.writeAttribute("prefix", decl.getPrefix());
            encoder.writeTextContent(decl.getNamespaceURI());
            encoder.endElement();
         }
         encoder.endElement();
      }
      
      encoder.startElement("script");
      encoder.writeAttribute("useTypedTarget", useTypedTarget);
      encoder.writeTextContent(scriptText);
      encoder.endElement();

      // Closes proceduralMapping; the element calls above have to stay balanced for the document
      // to be well-formed.
      encoder.endElement();
      // XMLStreamWriter.close does not close the underlying stream, so closing out remains the
      // caller's job.
      streamWriter.close();            
   }

}
