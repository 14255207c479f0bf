/*
 * Models a process node that receives messages from the channel of an external system. It holds a
 * channel reference, an operation, a sender name, correlations and a parameter list. getProperties
 * hands the channel, the current operation and the current list to InterfaceHelper, then stores
 * both the inferred list and the operation the helper settled on. getReferenceElements then
 * reports these stored values. isAllowed puts an extra check on message edges on top of the
 * inherited rules. clone gives the copy its own parameter list and cloned correlations.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.InterfaceHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Eine <code>ReceiveTask</code> empfaengt Nachrichten ueber einen Channel eines externen Systems.
 * <p>Message-Flow Links sind nur von einem externen System mit einem Channel als Teilnehmer erlaubt.
 */
public class ReceiveTask extends Task
{
	/**
	 * One static array shared by every ReceiveTask and returned as-is by getRestrictions, so
	 * writing into the returned array changes the limits for all receive tasks.
	 */
	private static final transient Restriction RESTRICTIONS[] = 
	{
		new Restriction(EdgeMessage.class,		Integer.MAX_VALUE,NodeRole.DESTINATION),
		new Restriction(EdgeSequence.class, 					1,NodeRole.SOURCE),
		new Restriction(EdgeSequence.class,	Integer.MAX_VALUE,NodeRole.DESTINATION)
	};

	/**
	 * Kennzeichen ob die ReceiveTask eine Prozessinstanz instanzieren darf, oder nicht.
	 */
	private boolean instantiate;
	/**
	 * Referenz auf den Channel
	 * @serial
	 */
	private Reference<Channel> channel;
	/**
	 * QName des Senders der Nachricht. 
	 */
	private QName messageSender;
	/**
	 * Korrelationen der Nachricht.
	 */
	private List<Correlation> correlations = new LinkedList<Correlation>();
	
	/**
	 * Starts null and is overwritten with the helper's operation on each getProperties call.
	 */
	private Reference<ServiceInterface> operation;

	/**
	 * Null until getProperties stores the inferred list, which replaces any earlier value.
	 */
	private List<Parameter> properties;
	
	public ReceiveTask(int id, String displayText)
	{
		super( id, displayText );
	}
	
	public ReceiveTask clone()
	{
		// The parameter list and correlations are replaced after super.clone, so edits to the
		// clone's correlation list do not reach this task's list.
		ReceiveTask cloned = (ReceiveTask) super.clone();
		cloned.properties  = TypeHelper.cloneParameterList(properties);

		// setCorrelations accepts null. In that case this block is skipped and the clone keeps
		// whatever super.clone gave it.
		if (correlations!=null)
		{
			List<Correlation> newCorrelations = new LinkedList<Correlation>();
			for(Correlation c: correlations)
			{
				// Each Correlation is cloned individually, not just the list that holds them.
				newCorrelations.add(c.clone());
			}
			cloned.correlations = newCorrelations;
		}
		
		return cloned;
	}

	public void changeReferencedObjects(ProcessScenario scenario, ProcessModell modell)
	{
		super.changeReferencedObjects(scenario, modell);        
	}

	public TaskType getTaskType()
    {
    	return TaskType.RECEIVE;
    }
	
	public boolean supportsMessageStrategy()
    {
    	return false;
    }
	
    
	/**
	 * Message Flow 0 - Infinity Links (DESTINATION)
	 * Sequence Flow 1 Link (SOURCE)
	 * Sequence Flow 0 - Infinity Links (DESTINATION)
	 */ 
	public Restriction[] getRestrictions()
	{
		return RESTRICTIONS;
	}
	
	/**
	 * Package-visible and returns a fixed protocol string, independent of the channel or
	 * operation.
	 */
	String getImplementation()
	{
	    return "EMDS.MSG.PROTOCOL";
	}

    public boolean isInstantiate()
    {
        return instantiate;
    }

    public void setInstantiate(boolean instantiate)
    {
        this.instantiate = instantiate;
    }

	public List<Correlation> getCorrelations() 
	{
		return correlations;
	}
	public void setCorrelations(List<Correlation> correlations) 
	{
		this.correlations = correlations;
	}

	public Reference<Channel> getParticipant() {
		return channel;
	}
	public void setParticipant(Reference<Channel> channel)
	{
	    this.channel =  channel;
	}

    public QName getMessageSender() {
        return messageSender;
    }

    public void setMessageSender(QName messageSender) {
        this.messageSender = messageSender;
    }

    @Override
    public List<Parameter> getProperties(ProcessScenarioReader processScenario)
    {
        // Each call can change both properties and operation. A later getReferenceElements call
        // reports whatever the last inference produced.
        InterfaceHelper helper = new InterfaceHelper(channel,operation,properties);
        properties = helper.inferParameters(processScenario);
        this.operation = helper.getOperation();
            
        return properties;
    }

    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        // Channel and operation are added without a null check. The shown
        // ProcessModell.getReferenceElements skips null entries when it collects them.
        addReferencedMessageTypes(properties, referenceList);
        referenceList.add(channel);
        referenceList.add(operation);
    }
    
    @Override
    public boolean isAllowed( Edge edge )
    {
        // Sequence edges are judged only by the inherited rules; the channel check below applies
        // to the other edge kinds.
        if (edge instanceof EdgeSequence)
            return super.isAllowed( edge );
        
        if (super.isAllowed( edge ) == false)
            return false;

        //eigener Sonderfall Edge

        FlowObject start = edge.getNode( NodeRole.SOURCE );
        // The source must be an ExternalSystem. For example, a message edge from another Task is
        // rejected even if the inherited check passed.
        if ( (start instanceof ExternalSystem)==false)
            return false;

        ExternalSystem extSystem = (ExternalSystem)start;
        // Accepted only when the external system's participant has the type name "Channel"; any
        // other participant type yields false.
        return extSystem.getParticipant().getTypeName().equals("Channel");
    }
    
    @Override
    public boolean canHandleGlobalTransaction()
    {
        return false;
    }
}
