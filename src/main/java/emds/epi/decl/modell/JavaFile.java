package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class JavaFile represents a java file managed as an importable scenario element.
 *
 */
public class JavaFile extends ScenarioElementImpl implements ImportableScenarioElement
{
  /**
   * Not final, so reassigning it changes getType for every instance.
   */
  public static String TYPE_NAME = "JAVASOURCE";

  private String sourceCode;
  private boolean systemClass;
  
  private List<CompiledJavaClass> compiledClass;
  
  private String javaVersion;


  /**
   * Creates a new JavaFile object.
   */
  public JavaFile (String processSenarioID, long ID)
  {
    super (processSenarioID, ID);
  }

  @Override
  public Reference<JavaFile> getReference ()
  {
    return new Reference<JavaFile> (this);
  }

  @Override
  public String getType ()
  {
    return TYPE_NAME;
  }

  /**
   * Returns the java source code of this java file scenario element.
   * 
   * @return the sourceCode
   */
  public String getSourceCode ()
  {
    return sourceCode;
  }

  /**
   * Sets a new value for the java source code.
   * 
   * @param sourceCode
   *          the sourceCode to set
   */
  public void setSourceCode (String sourceCode)
  {
    this.sourceCode = sourceCode;
  }
  
  /**
   * @return the systemClass
   */
  public boolean isSystemClass ()
  {
    return systemClass;
  }

  /**
   * @param systemClass the systemClass to set
   */
  public void setSystemClass (boolean systemClass)
  {
    this.systemClass = systemClass;
  }
  
  /**
   * Returns the generated java class binaries.
   * 
   * @return the compiledClass
   */
  public List<CompiledJavaClass> getCompiledClass ()
  {
    return compiledClass;
  }

  /**
   * Sets new java class binaries.
   * 
   * @param compiledClass
   *          the compiledClass to set
   */
  public void setCompiledClass (List<CompiledJavaClass> compiledClass)
  {
    this.compiledClass = compiledClass;
  }

  @Override
  public void onRemove (ProcessScenario scenario) throws EpiBaseException
  {
    // Only the compiled binaries are dropped on removal; source code and the other fields remain.
    compiledClass = null;
  }

  /**
   * @param javaVersion the javaVersion to set
   */
  public void setJavaVersion (String javaVersion)
  {
    this.javaVersion = javaVersion;
  }

  /**
   * @return the javaVersion
   */
  public String getJavaVersion ()
  {
    return javaVersion;
  }

  /*
   * ImportableScenarioElement implementation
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
    // Requires an exact class match; subclass instances are rejected.
    if (getClass () != other.getClass ())
    {
      String message = "Invalid javafile entry supplied. The elements must have the same type";
      throw new ConfigurationException (message);
    }
    JavaFile javaFile = (JavaFile) other;
    importSource = other.getReference ();
    importRevision = other.getRevisionNumber ();
    
    sourceCode = javaFile.getSourceCode ();
    systemClass = javaFile.isSystemClass ();
    javaVersion = javaFile.getJavaVersion ();
    
    // New CompiledJavaClass objects and a new list are built, so later changes to the other
    // element's list do not affect this one.
    if(javaFile.getCompiledClass () != null)
    {
      
      compiledClass = new ArrayList<CompiledJavaClass> ();
      for (CompiledJavaClass binaryClass : javaFile.getCompiledClass ())
      {
        CompiledJavaClass importedClass = new CompiledJavaClass (binaryClass.getClassName (), binaryClass.getClassContent ());
        compiledClass.add (importedClass);
      }
    }
    else
    {
      // A source without binaries clears any binaries this element had.
      compiledClass = null;
    }
  }
  
 
  
  public boolean isImported ()
  {
    // Import state depends on importSource alone, not on importRevision.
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
