/*
 * Mapping task of a process diagram that points at a message mapping and derives its parameter
 * list from it. getProperties loads the mapping through the given scenario reader and stores both
 * the loaded mapping and the built list in fields. setMessageMapping clears both, so the next call
 * with a scenario rebuilds them. getReferenceElements reports the mapping reference, the target
 * database reference and the message types named by the parameters it gets from getProperties.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.XSLTMessageMapping;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.mapping.ValidationType;
import emds.mapping.proc.MappingScript;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

public class ActivityMapping extends Task
{

    /** Reference of the mapping implementation used in this activity*/
    private Reference<MessageMapping> m_mapping;
    
    /**
     * Only read here; getReferenceElements adds it to the reference list whether or not it is
     * null.
     */
    private Reference<DatabaseEnvironmentEntry> targetDB;
    
    /** List of parameters */
    private List<Parameter> properties;
    
    /** Specifies the validation*/
    private ValidationType targetValidation;

    /**
     * Limits sequence edges to 1 in the SOURCE role and Integer.MAX_VALUE in the DESTINATION role.
     */
    static final transient  Restriction RESTRICTIONS[] = 
    {
        new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE ),
        new Restriction(EdgeSequence.class, Integer.MAX_VALUE, NodeRole.DESTINATION)
        
    };
	
	/** the mapping script*/
	private transient MessageMapping mapping;
	
    /**
     * Default constructor
     * @param id unique id of the activity
     * @param displayText text displayed in the diagram
     */
    public ActivityMapping(final int id, final String displayText)
    {
        super(id, displayText);
    }

    /** {@inheritDoc}*/
    @Override
    public ActivityMapping clone()
    {
        ActivityMapping cloned = (ActivityMapping) super.clone();
        cloned.properties = TypeHelper.cloneParameterList(properties);
        cloned.targetValidation = targetValidation;
        return cloned;
    }

    /** {@inheritDoc} */
    @Override
    public Restriction[] getRestrictions()
    {
        return RESTRICTIONS;
    }

    public void setMessageMapping(Reference<MessageMapping> mappingRef)
    {
        // Dropping the loaded mapping and the cached parameters keeps a list built for the old
        // reference from outliving it; a later call without a scenario then falls back to the
        // inherited properties.
        m_mapping = mappingRef;
        mapping = null;
        properties = null;
    }
    
    /**
     * Returns the mapping implementation for this activity
     * @return Mapping reference
     * */
    public Reference<MessageMapping> getMessageMapping()
    {
        return m_mapping;
    }

    public Reference<DatabaseEnvironmentEntry> getTargetDB()
    {
        return targetDB;
    }
    
    /** {@inheritDoc} */
    @Override
    public Task.TaskType getTaskType()
    {
        return TaskType.MAPPING;
    }

    /** {@inheritDoc} */
    @Override
    public boolean supportsMessageStrategy()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public List<Parameter> getProperties(ProcessScenarioReader processScenario)
    {
        if (processScenario != null)
        {
            if (m_mapping != null)
            {
                // Reloaded on every call that passes a scenario, so the stored mapping follows the
                // current reference.
                mapping = processScenario.load(m_mapping);
                if (mapping != null)
                {
                    List<Parameter> mappingPars = mapping.getProperties();
                    // If the mapping reports null, the list cached by an earlier call stays and is
                    // returned.
                    if (mappingPars != null)
                    {
                        // A MappingScript's own parameter list is stored and returned unchanged,
                        // without the standard MSG entries added below.
                        if (mapping instanceof MappingScript)
                        {
                            properties = mappingPars;
                            return mappingPars;
                        }
                        // Example: an XSLTMessageMapping with parameters [MSG, LIMIT] yields [MSG
                        // INPUT, MSG OUTPUT, LIMIT]; a non-XSLT mapping whose source is null gets
                        // only [MSG OUTPUT, LIMIT].
                        properties = new ArrayList<Parameter>();
                        //Standard message parameters first, then all other mapping parameters
                        if ((mapping.getSource() != null)|| (mapping instanceof XSLTMessageMapping))
                            properties.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT));
                        properties.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT));
                        for (Parameter par : mappingPars)
                        {
                            // Any parameter named MSG is skipped whatever its usage pattern,
                            // because the standard MSG entries were already added above.
                            if (!par.getName().equals("MSG"))
                                properties.add(par);
                        }
                    }
                } else
                    properties = super.getProperties(processScenario);
            }
        } else
        {
            // Without a scenario nothing is loaded: the list cached by an earlier call is
            // returned, or the inherited one if none was built.
            if (properties == null)
                return super.getProperties(processScenario);
        }
        return properties;
    }

    /** {@inheritDoc} */
    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) 
    {
        super.getReferenceElements(scenario, referenceList);
        //add all regular refs
        referenceList.add(m_mapping);
        referenceList.add(targetDB);
        // Passing the scenario here also refreshes the stored mapping and the cached parameter
        // list as a side effect.
        addReferencedMessageTypes(getProperties(scenario), referenceList);
    }

    /**
     * Returns the validation of the target
     * @return validation type, NO if none is set
     */
    public ValidationType getTargetValidation()
    {
        return targetValidation == null ? ValidationType.NO : targetValidation;
    }

    /**
     * Sets the validation of the target
     * @param targetValidation validation type to use
     */
    public void setTargetValidation(ValidationType targetValidation)
    {
        this.targetValidation = targetValidation;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean canHandleGlobalTransaction()
    {
        return true;
    }
}
