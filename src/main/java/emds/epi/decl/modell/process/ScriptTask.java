/*
 * Models a script node holding source text, imports, a jar reference, parameters and an optional
 * serializable extension configuration. It takes its parameter list through
 * PropertyContainer.setProperties. getScriptConfiguration packs these fields into a
 * ScriptConfiguration with the language fixed to Java. getReferenceElements reports the
 * parameters' message types, plus the extension configuration's own references when it is a
 * ReferenceManager. clone copies the parameter list and tries to clone the extension configuration
 * by reflection.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceManager;
import emds.epi.decl.server.ScriptionService.ScriptConfiguration;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

public class ScriptTask extends Task implements PropertyContainer
{
    
    private String script;

    private String implementation;
    
    private String imports;
    
    /**
     * Null until setProperties is called. Unlike ReceiveTask, getProperties returns it as stored,
     * without inference.
     */
    private List<Parameter> parameters   = null;
    
    private Reference<JarFile> jarFile;

    private Serializable extConfiguration;
    
    private String     scriptID;

    private String description;

	
	/**
	 * Only sequence-edge entries are listed: limit 1 for the source role and Integer.MAX_VALUE for
	 * the destination role. The array is shared by all instances.
	 */
	static final transient Restriction RESTRICTIONS[] = 
    {
         new Restriction(EdgeSequence.class, 					1, NodeRole.SOURCE),
         new Restriction(EdgeSequence.class, Integer.MAX_VALUE,		NodeRole.DESTINATION)
    };

   	public ScriptTask(int id, String displayText)
	{
        super(id, displayText);
	}
   	
   	public ScriptTask clone()
   	{
   		ScriptTask cloned = (ScriptTask) super.clone();
   		cloned.parameters = TypeHelper.cloneParameterList(parameters);
   		if (extConfiguration!=null)
   		{
   			// Cleared first, so that if reflection fails the clone ends up with no configuration
   			// instead of sharing the original object.
   			cloned.extConfiguration = null;
   			// Konfiguration per Reflection klonen, falls eine clone-Methode vorhanden ist
   			try
   			{
   				// getMethod finds only public methods. A class that does not override Object.clone
   				// publicly throws NoSuchMethodException, and the clone keeps null.
   				Method cloneMethod =  extConfiguration.getClass().getMethod("clone");
   				cloned.extConfiguration = (Serializable) cloneMethod.invoke(extConfiguration);
   			}
   			catch (Exception ex)
   			{
   			}
   		}
   		return cloned;
   		
   	}
   	

    @Override	
	public Restriction[] getRestrictions()
	{
		return RESTRICTIONS;
	}

	public TaskType getTaskType()
    {
    	return TaskType.SCRIPT;
    }

	public boolean supportsMessageStrategy()
    {
    	return true;
    }

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}
	
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
	
	public String getDescription()
	{
	    return description;
	}
	
	public void setDescription(String description)
	{
	    this.description = description;
	}

	/**
	 * The scenario argument is ignored, which is why getScriptConfiguration can pass null.
	 */
	public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
		return parameters;
	}

    public void setProperties( List<Parameter> p )
    {
        parameters = p;
    }
    
    public Reference<JarFile> getJarFile()
    {
        return jarFile;
    }
    
    public void setJarFile( Reference<JarFile> jarFile )
    {
        this.jarFile = jarFile;
    }

    public String getImports()
    {
        return imports;
    }

    public void setImports( String imports )
    {
        this.imports = imports;
    }

    public Serializable getExtConfiguration()
    {
        return extConfiguration;
    }

    public void setExtConfiguration( Serializable extConfiguration )
    {
        this.extConfiguration = extConfiguration;
    }

    public String getScriptID()
    {
        return scriptID;
    }

    public void setScriptID( String scriptID )
    {
        this.scriptID = scriptID;
    }

	
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        addReferencedMessageTypes(parameters, referenceList);

        // instanceof is false for null, so a missing configuration adds no references.
        if(extConfiguration instanceof ReferenceManager)
        {
            ((ReferenceManager)extConfiguration).getReferenceElements(scenario, referenceList);
        }
    }
    
    public ScriptConfiguration getScriptConfiguration()
    {
        // The local name shadows the script field; values are read through the getters.
        ScriptConfiguration script = new ScriptConfiguration();
        script.setJarReference(getJarFile());
        script.setImports(getImports());
        script.setLanguage("Java");
        script.setScript(getScript());
        script.setDescription(getDescription());
        // null is passed because this class's getProperties does not use the scenario.
        script.setScriptParameters(getProperties(null));
        // The same configuration object is handed over, not a clone.
        script.setExtConfiguration(getExtConfiguration());
        
        return script;
    }
    
    @Override
    public boolean canHandleGlobalTransaction()
    {
        return true;
    }

};
