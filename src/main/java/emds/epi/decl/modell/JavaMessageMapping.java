package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Message mapping run through a main class inside a referenced jar file; it defines no parameters
 * of its own.
 */
public class JavaMessageMapping extends MessageMappingImpl implements ImportableScenarioElement
{
  private String mainClass;
  private Reference<JarFile> jarFileReference;

  public JavaMessageMapping (String processSenarioID, long ID)
  {
    super (processSenarioID, ID);
  }
  
  public String getMainClass ()
  {
    return mainClass;
  }

  public void setMainClass (String mainClass)
  {
    this.mainClass = mainClass;
  }

  public void setJARFile (Reference<JarFile> jarFileReference) throws EpiBaseException
  {
    this.jarFileReference = jarFileReference;
  }
  
  public Reference<JarFile> getJARFile ()
  {
    return jarFileReference;
  }

  public void getReferenceElements (ProcessScenarioReader scenario, List<Reference<?>> referenceList)
  {
    super.getReferenceElements (scenario, referenceList);
    // Added unconditionally, also when no jar reference has been set.
    referenceList.add (jarFileReference);
  }
  
  /** Returns the parameter definition
   */
  public List<Parameter> getProperties ()
  {
    // A new empty list on every call, so changes made by callers are not kept.
    return new ArrayList<Parameter> ();
  }
  
  private Reference< ? > importSource = null;
  private long importRevision = 0L;
  

  public long getImportRevision ()
  {
    return importRevision;
  }

  public void importFromOtherScenario (ScenarioElement other) throws EpiBaseException
  {
    if (getClass () != other.getClass ())
    {
      String message = "Invalid environment entry supplied. The elements must have the same type";
      throw new ConfigurationException (message);
    }
    JavaMessageMapping scriptOther = (JavaMessageMapping) other;
    importRevision = other.getRevisionNumber ();
    importSource = scriptOther.getReference ();
    
    // The jar reference is taken over as it is; it is not translated to this scenario here.
    jarFileReference = scriptOther.jarFileReference;
    
    source = scriptOther.source;
    target = scriptOther.target;
    parallelExecution = scriptOther.parallelExecution;
    
    mainClass = scriptOther.mainClass;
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
   * Return true for some elements, which will not be stored on disk currently, but synced with the engine as runtime link.
   * Can be used to apply some checking tests for those elements or to deny modifications while they are in an update process
   * @return true if it is an element of type runtime link
   */
  public boolean isUseRuntimeLink ()
  {
    return false;
  }   

}
