package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.partner.PartnerHelper;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to send data to other partners.
 * Sends either to one named partner or to all partners.
 */
public class ActivityPartnerSend extends Task    
{
    /**
     * Exactly one outgoing sequence edge is allowed, but any number of incoming ones.
     */
    static final transient  Restriction RESTRICTIONS[] = 
    {
        new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE ),
        new Restriction(EdgeSequence.class, Integer.MAX_VALUE, NodeRole.DESTINATION)
    };

    /**
     * If set, send to all clients, else use the given partner name
     */
    private boolean isMultiPublish;
    /**
     * If set, an error is sent on failure
     */
    private boolean sendErrorOnFailure;
     
    /**
     * Default constructor
     * @param id unique Activity id
     * @param displayText text displayed in the diagram
     * @param isMultiPublish send to multiple clients (true) or single client (false)
     */
    public ActivityPartnerSend(final int id, final String displayText, boolean isMultiPublish)
    {
        super(id, displayText);
        this.isMultiPublish =  isMultiPublish;
    }

    /** {@inheritDoc} */
    @Override
    public TaskType getTaskType()
    {
        return TaskType.ESB_PARTNER_CALL;
    }

    /** {@inheritDoc} */
    @Override
    public boolean supportsMessageStrategy()
    {
        return false;
    }
   
    /** {@inheritDoc} */
    @Override
    public Restriction[] getRestrictions()
    {
        return RESTRICTIONS;
    }

    /** {@inheritDoc} */
    @Override
    public List<Parameter> getProperties(ProcessScenarioReader processScenario)
    {
		// A new list is built on every call. Request parameters come first, followed by RESULT and
		// ERROR.
		List<Parameter> properties = new ArrayList<Parameter>();
		properties.addAll(PartnerHelper.getRequestParameter());
		properties.add(new Parameter("RESULT",PropertyTypes.MESSAGELIST,Parameter.UsagePattern.OUTPUT,true, "Result of each partner"));
		properties.add(new Parameter("ERROR",PropertyTypes.ERROR,Parameter.UsagePattern.OUTPUT,true, "Error object indicating problems in partner operation"));
		// PARTNER is only needed when sending to a single named partner.
		if (!isMultiPublish)
			properties.add(new Parameter("PARTNER", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, true, "Partner name"));
        return properties;
    }
    
    /** {@inheritDoc} */
    @Override
    public List<Parameter> getErrorParameters()
    {
		List<Parameter> properties = new ArrayList<Parameter>();
		// On error only RESULT is offered, and its flag is false here where the normal properties
		// pass true.
		properties.add(new Parameter("RESULT",PropertyTypes.MESSAGELIST,Parameter.UsagePattern.OUTPUT,false, "Result of each partner"));
        return properties;
    }
    
	/**
	 * Returns the isMultiPublish.
	 * @return boolean
	 */
	public boolean isMultiPublish()
	{
		return isMultiPublish;
	}

	/**
	 * Sets the isMultiPublish.
	 * @param isMultiPublish The isMultiPublish to set
	 */
	public void setMultiPublish(boolean isMultiPublish)
	{
		// Changing this flag adds or removes the PARTNER parameter on the next getProperties call.
		this.isMultiPublish = isMultiPublish;
	}

	/**
	 * Returns the sendErrorOnFailure.
	 * @return boolean
	 */
	public boolean isSendErrorOnFailure()
	{
		return sendErrorOnFailure;
	}

	/**
	 * Sets the sendErrorOnFailure.
	 * @param sendErrorOnFailure The sendErrorOnFailure to set
	 */
	public void setSendErrorOnFailure(boolean sendErrorOnFailure)
	{
		this.sendErrorOnFailure = sendErrorOnFailure;
	}

    /** {@inheritDoc} */
    @Override
    public boolean canHandleGlobalTransaction()
    {
        return false;
    }
}
