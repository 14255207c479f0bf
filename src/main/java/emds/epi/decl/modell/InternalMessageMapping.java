/*
 * Keeps a message mapping whose definition is an XML document held as raw bytes, and derives the
 * element's state from that document. Loading runs init, which streams just the root mapping
 * element to read sourceRef and targetRef. It then runs onLoadMapping, which parses the whole
 * document to restore the scheduling mode, the import origin, the vardef parameters and the
 * elementRef of each invocation. Saving goes through getMappingDefinition(true), which stamps
 * those root attributes back before writing, so a write followed by a read carries them over.
 * Reference changes and translations rewrite the stored bytes by parsing, editing attributes and
 * serializing again.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.StreamHelper;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PredefinedType;
import emds.util.type.TypeHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InternalMessageMapping extends MessageMappingImpl implements ExternalPersistence, ImportableScenarioElement
{
  /**
   * Raw XML bytes of the mapping. Every parse in this class starts from this array, and
   * changeReferences and changeReferencesComplete replace it.
   */
  private byte[] mappingDefinition;
  
  /**
   * Parameters built from the vardef elements; null until onLoadMapping or setMappingParameters
   * sets it, and getProperties hands it out as is.
   */
  private List<Parameter> mappingParameters;
  
  /**
   * References read by onLoadMapping from invocation elementRef attributes; while null,
   * invokesOtherScenarioElements and getReferenceElements treat the mapping as referencing
   * nothing.
   */
  private Collection<Reference<?>> references;
  
  public InternalMessageMapping (String processSenarioID, long ID)
  {
    super (processSenarioID, ID);
    mappingParameters = null;
  }

  public void init (byte[] mapping)
  {
    // The bytes are stored before parsing, so they are kept even when the parse below fails.
    mappingDefinition = mapping;
    XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
    InputStream input = new ByteArrayInputStream (mapping);

    try
    {
      XMLStreamReader xmlReader = factory.createXMLStreamReader (input);
      String emdsNamespace = "http://www.emds-ag.de/namespace/";
      // nextTag moves to the root start tag, and require throws unless it is mapping in this
      // namespace; the empty catch then leaves source and target unchanged.
      xmlReader.nextTag ();
      xmlReader.require (XMLEvent.START_ELEMENT, emdsNamespace, "mapping");
      String sourceRef = xmlReader.getAttributeValue (null, "sourceRef");
      String targetRef = xmlReader.getAttributeValue (null, "targetRef");
      xmlReader.close ();
      // A missing sourceRef keeps the current source, while targetRef is passed on whether or not
      // it is present.
      if (sourceRef != null)
        setSource (ReferenceConverter.unmarshal (sourceRef));
      setTarget (ReferenceConverter.unmarshal (targetRef));
    }
    catch (XMLStreamException e)
    {
      // ignore
    }
  }

  public void setMappingDefinition (byte[] mapping)
  {
    mappingDefinition = mapping;
  }

  public void setMappingParameters (List<Parameter> parameters)
  {
    mappingParameters = parameters;
  }

  /** Returns XML representation of the mapping definition
   * 
   * @param isForSave Flag, whether source and target attribute shall be added to maping element. They are added
   *   when saving, but if the information is send to the engine, the correct values are used instead.
   */
  public byte[] getMappingDefinition (boolean isForSave)
  {
    if (isForSave)
    {
      try
      {
        ByteArrayInputStream bin = new ByteArrayInputStream (mappingDefinition);
        Document doc = XMLHelper.getDocumentBuilder ().parse (bin);
        Element documentRoot = doc.getDocumentElement ();
        // Stamps the root with the state that onLoadMapping and init read back. For example, a
        // parallel mapping that was not imported, with revision 0 and no source, gets
        // scheduling="par", importRevision="0" and a targetRef, but no importSource or sourceRef.
        documentRoot.setAttribute ("scheduling", parallelExecution ? "par" : "ser");
        if (importSource != null)
        {
          documentRoot.setAttribute ("importSource", importSource.getQualifiedName ().toString ());
        }
        documentRoot.setAttribute ("importRevision", "" + importRevision);
        if (getSource () != null)
        {
          documentRoot.setAttribute ("sourceRef", ReferenceConverter.marshal (getSource ()));
        }
        documentRoot.setAttribute ("targetRef", ReferenceConverter.marshal (getTarget ()));
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        XMLHelper.writeNode (out, doc);
        out.close ();
        return out.toByteArray ();
      }
      catch (Exception e)
      {
        // fallback: return original content
      }
    }
    // Reached when isForSave is false and, through the empty catch, when parsing or writing fails,
    // so callers then get the unstamped bytes.
    return mappingDefinition;
  }

  public Reference<InternalMessageMapping> getMappingReference ()
  {
    return new Reference<InternalMessageMapping> (this);
  }

  /** Returns the parameter definition
   */
  public List<Parameter> getProperties ()
  {
    return mappingParameters;
  }

  public void readFromExternal (InputStream in) throws EpiBaseException, IOException
  {
    // init must run first: it stores the bytes that onLoadMapping parses and it sets source and
    // target, which onLoadMapping never touches.
    init (StreamHelper.readContent (in));
    
    onLoadMapping ();
  }
  
  

  public void writeToExternal (OutputStream out) throws EpiBaseException, IOException
  {
    // Writes the stamped form so that scheduling and import data survive the next
    // readFromExternal.
    out.write (getMappingDefinition (true));
  }

  /**
   * Returns true if the mapping invokes any scenario element other than a LookupTable.
   */
  public boolean invokesOtherScenarioElements ()
  {
    // Returns true at the first reference whose type is not LookupTable; null, empty or
    // lookup-table-only references give false.
    if (references != null)
    {
      for (Reference< ? > ref : references)
      {
        if (!ref.hasType ("LookupTable"))
          return true;
      }
    }
    return false;
    
  }
  
  /**
   * Called when all data has been loaded into message mapping.
   * Will parse mapping definition to extract referenced ScenarioElements
   * @throws IOException
   */
  public void onLoadMapping() throws IOException
  {
    //iterate through the loaded mapping definition and get the scenario elements references
    try
    {
      // Parses the raw bytes rather than the stamped form, so the root attributes read below are
      // exactly the stored ones.
      ByteArrayInputStream bin = new ByteArrayInputStream (getMappingDefinition (false));
      Document doc = XMLHelper.getDocumentBuilder ().parse (bin);
      Element root = doc.getDocumentElement ();
      // Only the value par switches to parallel execution; ser or a missing attribute leaves
      // parallelExecution as it was.
      if ( "par".equals(root.getAttribute ("scheduling")))
      {
        parallelExecution = true;
      }
      String importAttValue = root.getAttribute ("importSource");
      // DOM getAttribute returns an empty string for a missing attribute, so the length check is
      // what skips absent values.
      if (importAttValue != null && importAttValue.length () > 0)
      {
        importSource = ReferenceFactory.createReferenceFromQName (QName.valueOf (importAttValue), MessageMapping.class);
      }
      // This local shadows the field, hence this.importRevision below; a non-numeric value makes
      // parseLong throw, which ends in the IOException.
      String importRevision = root.getAttribute ("importRevision");
      if (importRevision != null && importRevision.length () > 0)
      {
        this.importRevision = Long.parseLong (importRevision);
      }
      // Without a model element, the parameters and the references both keep their previous
      // values.
      Element modell = XMLHelper.getFirstChildElement (doc.getDocumentElement (), "model");
      if (modell != null)
      {
        Element vardef = XMLHelper.getFirstChildElement (modell, "vardef");
        List<Parameter> params = new ArrayList<Parameter> ();
        for (; vardef != null; vardef = XMLHelper.getNextSiblingElement (vardef, "vardef"))
        {
          // Each vardef becomes a Parameter from its name, type, usage and description attributes;
          // an unknown usage name makes valueOf throw and aborts the whole load.
          Parameter param = new Parameter (vardef.getAttribute ("name"), (PredefinedType) BaseType.lookup (vardef
              .getAttribute ("type")), Parameter.UsagePattern.valueOf (vardef.getAttribute ("usage")), true, vardef
              .getAttribute ("description"));
          params.add (param);
        }
        setMappingParameters (params);
        
        // Local list that shadows the field; it is stored through setReferences only after every
        // child has been scanned.
        List<Reference<?>> references = new ArrayList<Reference<?>>();
        // For each child element of model, collects the elementRef of its invocation children in
        // document order; duplicates are kept because the list is plain.
        for (Element child = XMLHelper.getFirstChildElement (modell, "*"); child != null; child = XMLHelper.getNextSiblingElement (child, "*"))
        {
          for (Element invocation = XMLHelper.getFirstChildElement (child, "invocation"); invocation != null; invocation = XMLHelper.getNextSiblingElement (invocation, "invocation"))
          { 
            String elementRefStr = invocation.getAttribute ("elementRef");
            Reference<?> reference = ReferenceConverter.unmarshal (elementRefStr);
            references.add(reference);        
          }
          
        }
        setReferences(references);
      }
    }
    catch (Exception e)
    {
      // Any parse, lookup or number failure becomes an IOException that carries only the original
      // message text.
      throw new IOException ("Failed to load parameter definition for internal mapping " + e.getLocalizedMessage ());
    }
  }

  public void setReferences (Collection<Reference<?>> references)
  {
    this.references = references;
  }

  /** Adds all referenced elements, including those invoked by the mapping definition, to the given list
   * @param scenario
   * @param referenceList
   */
  public void getReferenceElements (ProcessScenarioReader scenario, List<Reference<?>> referenceList)
  {
    // Appends the invocation references after whatever the superclass adds; nothing is appended
    // before onLoadMapping has run.
    super.getReferenceElements (scenario, referenceList);
    if (references != null)
      referenceList.addAll (references);
  }
  
  /**
   * Update this element and all contained/referenced elements by changing the scenario identifier of contained/referenced elements.
   * @param scenario
   * @param scenarioIdentifier
   * @throws EpiBaseException
   */
  public void changeReferences (ProcessScenarioReader scenario, String scenarioIdentifier) throws EpiBaseException
  {
    // After the superclass call, the rewrite below writes the current getSource and getTarget
    // values into the document.
    super.changeReferences(scenario,scenarioIdentifier);
 
    try
    {
      ByteArrayInputStream bin = new ByteArrayInputStream (getMappingDefinition (false));
      Document doc = XMLHelper.getDocumentBuilder ().parse (bin);
      Element rootElement = doc.getDocumentElement ();
      // sourceRef is rewritten only when the document already has one, in line with init, which
      // leaves source unset when the attribute is absent; targetRef is always written.
      if (rootElement.hasAttribute ("sourceRef"))
      {
        rootElement.setAttribute ("sourceRef", ReferenceConverter.marshal (getSource ()));
      }
      rootElement.setAttribute ("targetRef", ReferenceConverter.marshal (getTarget ()));
      Element modell = XMLHelper.getFirstChildElement (rootElement, "model");
      if (modell != null)
      {
        for (Element child = XMLHelper.getFirstChildElement (modell, "*"); child != null; child = XMLHelper.getNextSiblingElement (child, "*"))
        {
          for (Element invocation = XMLHelper.getFirstChildElement (child, "invocation"); invocation != null; invocation = XMLHelper.getNextSiblingElement (
              invocation, "invocation"))
          {
            String elementRefStr = invocation.getAttribute ("elementRef");
            Reference<?> reference = ReferenceConverter.unmarshal (elementRefStr);
            // Only the scenario identifier of each invocation reference is changed, and the result
            // is marshalled back into the same attribute.
            reference.changeScenarioIdentifier(scenarioIdentifier);
            invocation.setAttribute ("elementRef", ReferenceConverter.marshal (reference));
          }

        }

      }
      ByteArrayOutputStream bout = new ByteArrayOutputStream ();
      XMLHelper.writeNode (bout, doc);
      setMappingDefinition (bout.toByteArray ());
    }
    catch (Exception e)
    {
      // mappingDefinition is replaced only as the last step, so any parse, marshal or write
      // failure leaves the stored bytes unchanged.
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_change_references_of_mapping"), e, false);
    }
  
  }

  /**
   * Element this one was imported from, persisted through the importSource root attribute; null
   * means not imported, which is what isImported checks.
   */
  private Reference< ? > importSource = null;
  private long importRevision = 0L;

  /**
   * Returns the revision number of the imported element from the original scenario.
   * This value is only returned, if isImported returns true. The revision is the same as was used by
   * {@link #importFromOtherScenario(ScenarioElement)}.
   * If this element was not imported, 0 will be returned.
   */
  public long getImportRevision ()
  {
    return importRevision;
  }

  public void importFromOtherScenario (ScenarioElement other) throws EpiBaseException
  {
    // Only an element of exactly this class is accepted, so subclasses count as a different type.
    if (getClass () != other.getClass ())
    {
      String message = "Invalid environment entry supplied. The elements must have the same type";
      throw new ConfigurationException (message);
    }
    InternalMessageMapping scriptOther = (InternalMessageMapping) other;
    importRevision = other.getRevisionNumber ();
    importSource = scriptOther.getReference ();

    source = scriptOther.source;
    target = scriptOther.target;
    parallelExecution = scriptOther.parallelExecution;
    
    // The definition array is shared with the other element rather than copied, while the
    // parameters go through TypeHelper.cloneParameterList.
    mappingDefinition = scriptOther.mappingDefinition;
    mappingParameters = TypeHelper.cloneParameterList (scriptOther.mappingParameters);
  }
  
  public boolean isImported ()
  {
    return importSource != null;
  }

  public Reference< ? > getImportSource ()
  {
    return importSource;
  }

  /**
   * Performs the same rewrite as changeReferences, except that each invocation reference is
   * replaced by whatever the translator returns for it.
   */
  private void changeReferencesComplete(ReferenceTranslator referenceTranslator) throws EpiBaseException
  {
    
    try
    {
      ByteArrayInputStream bin = new ByteArrayInputStream (getMappingDefinition (false));
      Document doc = XMLHelper.getDocumentBuilder ().parse (bin);
      Element rootElement = doc.getDocumentElement ();
      if (rootElement.hasAttribute ("sourceRef"))
      {
        rootElement.setAttribute ("sourceRef", ReferenceConverter.marshal (getSource ()));
      }
      rootElement.setAttribute ("targetRef", ReferenceConverter.marshal (getTarget ()));
      Element modell = XMLHelper.getFirstChildElement (rootElement, "model");
      if (modell != null)
      {
        for (Element child = XMLHelper.getFirstChildElement (modell, "*"); child != null; child = XMLHelper.getNextSiblingElement (child, "*"))
        {
          for (Element invocation = XMLHelper.getFirstChildElement (child, "invocation"); invocation != null; invocation = XMLHelper.getNextSiblingElement (
              invocation, "invocation"))
          {
            String elementRefStr = invocation.getAttribute ("elementRef");
            Reference<?> reference = ReferenceConverter.unmarshal (elementRefStr);
            invocation.setAttribute ("elementRef", ReferenceConverter.marshal (referenceTranslator.translateReference (reference)));
          }

        }

      }
      ByteArrayOutputStream bout = new ByteArrayOutputStream ();
      XMLHelper.writeNode (bout, doc);
      setMappingDefinition (bout.toByteArray ());
    }
    catch (Exception e)
    {
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_change_references_of_mapping"), e, false);
    }
  
  }

  public void updateReferences (ProcessScenarioReader scenario,  ReferenceTranslator referenceTranslator) throws EpiBaseException
  {
    setGroup ((Reference) referenceTranslator.translateReference (getGroup ()));
    TypeHelper.changeParameterReferences (mappingParameters, referenceTranslator);

    if (source != null)
    {
      source = (Reference<MessageType>) referenceTranslator.translateReference (source);
    }
    if (target != null)
    {
      target = (Reference<MessageType>) referenceTranslator.translateReference (target);
    }

    // Source and target are translated above before this call, so the sourceRef and targetRef it
    // writes already hold the translated values.
    changeReferencesComplete (referenceTranslator);
  }

  /**
   * Return true for some elements, which will not be stored on disk currently, but synced with the engine as runtime link.
   * Can be used to apply some checking tests for those elements or to deny modifications while they are in an update process
   * @return true if it is an element of type runtime link
   */
  public boolean isUseRuntimeLink ()
  {
    return false;
  }   
}
