package emds.epi.decl.modell.process;

import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to interface the User
 */
public class ActivityUser extends Task
{
    /**
     * The human interaction instance associated with this activity.
     */
    private Reference<HumanInteraction> humanInteraction;
    /**
     * The service operation associated with this activity.
     */
    private Reference<ServiceInterface> serviceOperation;
    /**
     * A list of activity parameters rerieved from the service operation.
     */
    private List<Parameter> parameters;
    /**
     * Parameter which specifies a synchronous operation.
     */
    private boolean isSynchronous;
    /**
     * The messageType used in the WebUI for input mask rendering.
     */
    private String messageType;
    private String displayText;

    /**
     * Exactly one outgoing sequence edge is allowed, but any number of incoming ones.
     */
    static final transient  Restriction RESTRICTIONS[] = 
    {
        new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE ),
        new Restriction(EdgeSequence.class, Integer.MAX_VALUE, NodeRole.DESTINATION)
    };

    /**
     * Default constructor
     * @param id unique Activity id
     * @param displayText text displayed in the diagram
     */
    public ActivityUser(final int id, final String displayText)
    {
        super(id, displayText);
    }

    /**
     * Returns a clone of the current instance. The parameter list is cloned.
     * @return the clone
     */
    @Override
    public ActivityUser clone()
    {
        ActivityUser cloned = (ActivityUser) super.clone();
        // Only the parameter list is copied. The interaction and service operation references are
        // shared with the original.
        cloned.parameters = TypeHelper.cloneParameterList(parameters);
        return cloned;
    }

    /** {@inheritDoc} */
    @Override
    public Restriction[] getRestrictions()
    {
        return RESTRICTIONS;
    }

    /** {@inheritDoc} */
    @Override
    public TaskType getTaskType()
    {
       return TaskType.USER;
    }

    /** {@inheritDoc} */
    @Override
    public boolean supportsMessageStrategy()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canHandleGlobalTransaction()
    {
        return false;
    }

    /**
     * Retrieve the reference to an associated human interaction.
     * @return reference to an human interaction
     */
    public Reference<HumanInteraction> getHumanInteraction()
    {
        return humanInteraction;
    }

    /**
     * Set the human interaction reference.
     * @param humanInteraction a reference to a human interaction to set
     */
    public void setHumanInteraction(Reference<HumanInteraction> humanInteraction)
    {
        this.humanInteraction = humanInteraction;
    }

    public Reference<ServiceInterface> getServiceOperation()
    {
        return serviceOperation;
    }

    /**
     * Set the service operation reference.
     * @param serviceOperation a reference to a service operation to set
     */
    public void setServiceOperation(Reference<ServiceInterface> serviceOperation){
            this.serviceOperation = serviceOperation;
    }

    /** {@inheritDoc} */
    @Override
    public List<Parameter> getProperties(ProcessScenarioReader processScenario)
    {
        if (processScenario != null)
        {
            // Without a service operation the activity has no parameters, which is returned as an
            // empty list rather than null.
            if(serviceOperation == null)
                parameters = new ArrayList<Parameter>();
            else if(serviceOperation != null)
            {
                ServiceInterface serviceInterface = processScenario.load(serviceOperation);
                // The parameters of the loaded service interface replace the cached list.
                parameters = serviceInterface.getParameter();
            }
        }
        // Without a scenario the list from the last call is returned, which is null if no call
        // with a scenario was made yet.
        return parameters;
    }

    public boolean isSynchronous()
    {
        return isSynchronous;
    }

    public void setSynchronous(boolean isSynchronous)
    {
        this.isSynchronous = isSynchronous;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public void setMessageType(String messageType)
    {
        this.messageType = messageType;
    }

    /** {@inheritDoc} */
    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        super.getReferenceElements(scenario, referenceList);
        // Unset references are skipped, so this method adds no null entries to the list.
        if(humanInteraction != null)
        {
            referenceList.add(humanInteraction);
        }
        if(serviceOperation != null)
        {
            referenceList.add(serviceOperation);
        }
    }
}
