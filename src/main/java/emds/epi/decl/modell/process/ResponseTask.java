/*
 * Models a process node that sends a reply through the channel of an external system. Like
 * ReceiveTask, getProperties lets InterfaceHelper infer the parameter list and operation from the
 * channel and stores both. Here the message edge must run from this task to an ExternalSystem
 * whose participant is a Channel. setParticipant drops the stored operation, so the next
 * getProperties call infers it afresh for the new channel.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.InterfaceHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

/**
 * Eine <code>ResponseTask</code> sendet eine Antwort ueber einen Channel eines externen Systems.
 * <p>Message-Flow Links sind nur zu einem externen System mit einem Channel als Teilnehmer erlaubt.
 */
public class ResponseTask extends Task
{
    /** Das Kommunikationsobjekt */
	private Reference<Channel> channel;
	
	private Reference<ServiceInterface> operation;
	
	private List<Parameter> properties;

	/**
	 * Package-visible static array, shared by every ResponseTask and returned unchanged by
	 * getRestrictions.
	 */
	static final transient Restriction RESTRICTIONS[] = 
    {
			new Restriction(EdgeMessage.class,		1,NodeRole.SOURCE),
			new Restriction(EdgeSequence.class, 	1,NodeRole.SOURCE),
			new Restriction(EdgeSequence.class,	Integer.MAX_VALUE,NodeRole.DESTINATION)
    };
	
	public ResponseTask(int id, String displayText)
	{
        super(id, displayText);
	}


	public ResponseTask clone()
	{
		ResponseTask cloned = (ResponseTask) super.clone();
		// Only the parameter list is replaced here; channel and operation stay as super.clone set
		// them.
		cloned.properties  = TypeHelper.cloneParameterList(properties);
		return cloned;
	}
	
    public boolean supportsMessageStrategy()
    {
    	return false;
    }
    
    /**
     *  Message Flow 1 Link (SOURCE)
     *  Sequence Flow 1 Link (SOURCE)
     *  Sequence Flow 0 - Infinity Links (DESTINATION)
     */
	public Restriction[] getRestrictions()
	{
        return RESTRICTIONS;
    }

	public TaskType getTaskType()
    {
    	return TaskType.RESPONSE;
    }

	public Reference<?> getParticipant()
	{
		return channel;
	}
	
	public void setParticipant(Reference<Channel> channel)
	{
	    this.channel =  channel;
	    // The old operation belongs to the previous channel, so it is cleared to make the next
	    // inference start without it.
	    this.operation=null;
	}
	
    @Override
    public List<Parameter> getProperties(ProcessScenarioReader processScenario)
    {
        // properties and operation are overwritten with the helper's results on every call.
        InterfaceHelper helper = new InterfaceHelper(channel,operation,properties);
        properties = helper.inferParameters(processScenario);
        this.operation = helper.getOperation();
            
        return properties;
    }
    
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        // Channel and operation may be null here and are added unchecked.
        addReferencedMessageTypes(properties, referenceList);
        referenceList.add(channel);
        referenceList.add(operation);
    }
    
    @Override
    public boolean isAllowed( Edge edge )
    {
        // Sequence edges need only pass the inherited rules.
        if (edge instanceof EdgeSequence)
            return super.isAllowed( edge );
        
        if (super.isAllowed( edge ) == false)
            return false;

        //eigener Sonderfall Edge

        FlowObject start = edge.getNode( NodeRole.DESTINATION );
        // Unlike ReceiveTask, the destination node is checked, because the reply flows from this
        // task to the external system.
        if ( (start instanceof ExternalSystem)==false)
            return false;

        ExternalSystem extSystem = (ExternalSystem)start;
        // For example, a message edge to an ExternalSystem whose participant type name is
        // "Channel" is allowed; any other participant type is refused.
        return extSystem.getParticipant().getTypeName().equals("Channel");
    }
    
    @Override
    public boolean canHandleGlobalTransaction()
    {
        return false;
    }
}
