/*
 * A plain data holder describing a script unit: identifier, display name, description, script
 * configuration, activity group, external editor class, external validator and a hide flag. Its
 * reference-collection and scenario-renaming hooks do nothing, so a ScriptLet contributes no
 * references and keeps no scenario identifier.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.ScriptionService.ScriptConfiguration;

import java.util.List;

public class ScriptLet
{
    private String identifier;
    private String name;
    private String description;
    private ScriptConfiguration script;
    
    private String activityGroup;
    
    private String extEditorClass;
    private String extValidator;
    private boolean hideScript;
    
    public ScriptLet()
    {
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public ScriptConfiguration getScript()
    {
        return script;
    }

    public void setScript(ScriptConfiguration script)
    {
        this.script = script;
    }

    @Override
    public String toString()
    {
        return name + '(' + description +')';
    }

    public String getActivityGroup()
    {
        return activityGroup;
    }

    public void setActivityGroup(String activityGroup)
    {
        this.activityGroup = activityGroup;
    }
    
    public String getExtEditorClass()
    {
        return extEditorClass;
    }

    public void setExtEditorClass(String extEditorClass)
    {
        this.extEditorClass = extEditorClass;
    }

    public boolean getHideScript()
    {
        return hideScript;
    }

    public void setHideScript(boolean hideScript)
    {
        this.hideScript = hideScript;
    }

    /**
     * Leaves referenceList untouched, so callers that gather references across the scenario get
     * nothing from a ScriptLet.
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        
    }

    /**
     * Accepts the new scenario identifier and ignores it, because no field here holds one.
     */
    public void changeScenarioIdentifier(String scenarioIdentifier) throws EpiBaseException
    {
        // noop

    }

    public String getExtValidator()
    {
        return extValidator;
    }

    public void setExtValidator(String extValidator)
    {
        this.extValidator = extValidator;
    }
    
}
