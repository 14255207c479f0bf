package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

/**
 * This class covers mappings written as XSLT scripts
 * */
public class XSLTMessageMapping extends MessageMappingImpl implements ImportableScenarioElement 
{
	private Reference<JarFile> jarFileReference;
	private String mainFile;
	/** The XSTL script*/
	private String inlineXSTL;
	/**
	 * Parameters required to use mapping parameters
	 * */
	private List<Parameter> mappingParameters;
	
	/**
	 * Constructor
	 * @param processSenarioID identifier of the process scenario
	 * @param ID id of the process scenario
	 * */
	public XSLTMessageMapping(String processSenarioID, long ID)
	{
		super(processSenarioID, ID);
	}
	
	/**
     * Returns the main file of this mapping
     * @return name of the main file
     */
	public String getMainFile()
	{
		return mainFile;
	}
	
	/**
     * Sets the main file of this mapping
     * @param mainFile name of the main file
     */
	public void setMainFile(String mainFile)
	{
		this.mainFile = mainFile;
	}
	
	/**
	 * Sets a reference to the jar file containing this mapping
	 * @param jarFileReference reference to the mapping jar
	 * @throws EpiBaseException
	 */
	public void setJARFile(Reference<JarFile> jarFileReference) throws EpiBaseException
	{
		this.jarFileReference = jarFileReference;
	}
	
	/**
	 * Returns a reference to the jar file containing this mapping
	 * @return Reference to the jar file
	 * */
	public Reference<JarFile> getJARFile()
	{
		return jarFileReference;
	}

	/** {@inheritDoc} */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) 
	{
		super.getReferenceElements(scenario, referenceList);
		// The jar reference is added as it is, also when no jar has been set.
		referenceList.add(jarFileReference);
	}

	public String getInlineXSTL() 
	{
		return inlineXSTL;
	}

	public void setInlineXSTL(String inlineXSLT) 
	{
		this.inlineXSTL = inlineXSLT;
	}

	public void setMappingParameters(List<Parameter> mappingParameters) 
	{
		this.mappingParameters = mappingParameters;
	}	
	
	/** {@inheritDoc} */
	@Override
	public List<Parameter> getProperties() 
	{
		// A list set through setMappingParameters takes precedence, even when it is empty. Only a
		// null list falls back to the inherited properties.
		if (mappingParameters != null)
			return mappingParameters;
		return super.getProperties();
	}
	
	private Reference<?> importSource = null;
	private long importRevision = 0L;

	/** {@inheritDoc} */
	@Override
	public long getImportRevision() 
	{
		return importRevision;
	}

	/** {@inheritDoc} */
	@Override
	public void importFromOtherScenario(ScenarioElement other)throws EpiBaseException
	{
		// Only the exact same class is accepted, and an instance of a subclass is rejected as
		// well. This guarantees the cast below succeeds.
		if (this.getClass() != other.getClass())
			throw new ConfigurationException("Invalid environment entry supplied. The elements must have the same type");
		XSLTMessageMapping scriptOther = (XSLTMessageMapping) other;
		// Storing the source revision and reference marks this element as imported, because
		// isImported only checks that importSource is not null.
		importRevision = other.getRevisionNumber();
		importSource =  scriptOther.getReference();
		jarFileReference = scriptOther.jarFileReference;
		mainFile = scriptOther.mainFile;
		inlineXSTL = scriptOther.inlineXSTL;
		// The parameter list is cloned, while the jar reference, main file, script and the
		// inherited fields are taken over as they are.
		mappingParameters = TypeHelper.cloneParameterList(scriptOther.mappingParameters);
		source = scriptOther.source;
		target = scriptOther.target;
		parallelExecution = scriptOther.parallelExecution;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isImported() 
	{
		return importSource != null;
	}
	
	/** {@inheritDoc} */
	@Override
	public Reference<?> getImportSource() 
	{		
		return importSource;
	}

	public boolean isUseRuntimeLink() 
	{
		return false;
	}
}
