/*
 * Models a message-driven trigger bound to a channel reference and an operation, carrying a list
 * of correlations and a throwing flag. getProperties infers parameters from the channel and
 * operation through InterfaceHelper and stores both results back into the object; throwing
 * triggers on a ServiceDeclaration channel are then decorated through ESB_Call. The same flag
 * decides whether the trigger can join a global transaction. Stored retry settings only count when
 * userDefined is set, and clone deep-copies the correlations and properties.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.common.ErrorHandlingQos;
import emds.epi.decl.common.MessageSizeQOS;
import emds.epi.decl.common.TransactionQOS;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.Duration;
import emds.util.type.InterfaceHelper;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementierung des nachrichtengesteuerten Intermediate Event Aufruf eines KTE im Ablauf.
 */
public class MessageTrigger extends Trigger implements CorrelationContainer, ErrorHandlingQos, MessageSizeQOS, TransactionQOS
{
	public static final String ROLE_NAME = "MessageTrigger";
    /**
     * Referenz auf ExternalSubject
     */
    private Reference<?> channelRef;

    private Reference<ServiceInterface> operation;

    /**
     * Liste der Korrelationen
     */
    private List<Correlation> correlations =
        new LinkedList<Correlation>();
    
    private List<Parameter> properties;  
    
    /**
     * Defaults to false, so a new trigger is not throwing until setThrowing(true). This flag
     * drives isThrowingEvent, canHandleGlobalTransaction and the decoration step in getProperties.
     */
    private boolean isThrowing=false;
    
    private String port;
    private boolean isDynamicMode;
    private boolean dynamicCredential;
    private QName binding;
    
    /**
     * This is only the stored value; getRetryCount returns 3 regardless unless userDefined is
     * true.
     */
    private int retryCount=3;
	private Duration retryDelay=DEFAULT_DURATION;
	private boolean userDefined=false;
	
	/**
	 * Defines the actual Message Size Strategy For handling Large Messages. 
	 */
	private int messageSizeStrategy=0;

	/**
	 * Null means not set, and getTransactionMode then reports ACTIVITY_USE_ACTIVE_OR_ATTACH.
	 */
	private TransactionMode transactionMode;
    
    @Override
    public MessageTrigger clone()
    {
    	MessageTrigger cloned=(MessageTrigger)super.clone();
    	// A new list filled with a clone of each correlation gives the copy its own list and its
    	// own entries.
    	cloned.correlations=new LinkedList<Correlation>();
    	for(Correlation correlation:correlations)
    	{
    		cloned.correlations.add(correlation.clone());
    	}
    	// Properties are copied through TypeHelper as well; channelRef, operation and binding are
    	// not reassigned here.
    	cloned.properties=TypeHelper.cloneParameterList(properties);
    	return cloned;
    }
    
    @Override
    public void changeReferencedObjects(ProcessScenario scenario, ProcessModell modell)
    {
    	
    }

    /**
     * @return the participant
     */
    public Reference getParticipant()
    {
        return channelRef;
    }

    @Override
    public Reference<?> getExternalParticipant()
    {
        return channelRef;
    }
    
    /**
     * @param channelRef the participant to set
     */
    public void setParticipant(Reference<?> channelRef)
    {
        this.channelRef = channelRef;
    }

    /**
     * @return the correlations
     */
    @Override
    public List<Correlation> getCorrelations()
    {
        return correlations;
    }

    /**
     * @param correlations the correlations to set
     */
    @Override
    public void setCorrelations(List<Correlation> correlations)
    {
        this.correlations = correlations;
    }
    
    @Override
    public List<Parameter> getProperties(ProcessScenario processScenario, Activity pinnedActivity)
    {
    	// Without a channel nothing can be inferred, so the stored list is returned as it is,
    	// possibly null.
    	if(channelRef==null)
    	{
    		return properties;
    	}
    	
    	// The helper starts from the current channel, operation and properties. Its results are
    	// written back, so the next call starts from the last inferred list and operation.
    	InterfaceHelper helper=new InterfaceHelper(channelRef, operation, properties);
    	properties=helper.inferParameters(processScenario);
    	operation=helper.getOperation();
    	
	// Only a throwing trigger whose channel type name is exactly "ServiceDeclaration" gets the
	// ESB_Call decoration, controlled by the dynamic mode and dynamic credential flags. The
	// decorated list replaces the stored one, so the next call hands it to the helper as its
	// starting point.
	if(channelRef.getTypeName().equals ("ServiceDeclaration") && isThrowing)
	{
	    properties = ESB_Call.decorateParameters (properties, isDynamicMode, dynamicCredential);
	}
    	
    	return properties;
    }
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList)
	{
		super.getReferenceElements(scenario, referenceList);
		// Channel and operation are appended after whatever the superclass added; a null reference
		// is appended as null.
		referenceList.add(channelRef);
		referenceList.add(operation);
	}

	@Override
	public boolean isThrowingEvent()
	{
		return isThrowing;
	}
	
	public void setThrowing(boolean isThrowing)
	{
		this.isThrowing=isThrowing;
	}
    
	@Override
	public List<Assignment> getDefaultAssignment(boolean wantInput)
	{
		List<Assignment> result=new ArrayList<Assignment>();
		// Only the output direction gets a default, so wantInput=true returns an empty list.
		if(!wantInput)
		{
			// The shared constant is cloned, so a caller can change the returned assignment
			// without altering DEFAULT_ASSIGNMENT_MSG_OUT.
			result.add(DEFAULT_ASSIGNMENT_MSG_OUT.clone());
		}
		return result;
	}
	
	public static final Assignment DEFAULT_ASSIGNMENT_MSG_OUT=new Assignment("CURMSG", "MSG", "Java");

	@Override
	public boolean canBePinned()
	{
		return false;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(Reference<ServiceInterface> operation)
	{
		this.operation = operation;
	}

	/**
	 * @return the operation
	 */
	public Reference<ServiceInterface> getOperation()
	{
		return operation;
	}

	@Override
	public String getRoleName()
	{
		return ROLE_NAME;
	}

	/**
	 * @return the port
	 */
	public String getPort()
	{
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(String port)
	{
		this.port = port;
	}

	/**
	 * @return the isDynamicMode
	 */
	public boolean isDynamicMode()
	{
		return isDynamicMode;
	}

	/**
	 * @param isDynamicMode the isDynamicMode to set
	 */
	public void setDynamicMode(boolean isDynamicMode)
	{
		this.isDynamicMode = isDynamicMode;
	}

	/**
	 * @return the dynamicCredential
	 */
	public boolean isDynamicCredential()
	{
		return dynamicCredential;
	}

	/**
	 * @param val the dynamicCredential to set
	 */
	public void setDynamicCredential(boolean val)
	{
		dynamicCredential = val;
	}

	/**
	 * @return the binding
	 */
	public QName getBinding()
	{
		return binding;
	}

	/**
	 * @param binding the binding to set
	 */
	public void setBinding(QName binding)
	{
		this.binding = binding;
	}

	@Override
	public int getRetryCount()
	{
		// Example: with retryCount set to 5 and userDefined false this returns 3; after
		// setUserDefined(true) it returns 5.
		return userDefined?retryCount:3;
	}

	@Override
	public void setRetryCount(int retryCount)
	{
		this.retryCount=retryCount;
	}

	@Override
	public Duration getRetryDelay()
	{
		// Same rule for the delay: DEFAULT_DURATION is returned unless userDefined is true.
		return userDefined?retryDelay:DEFAULT_DURATION;
	}

	@Override
	public void setRetryDelay(Duration retryDelay)
	{
		this.retryDelay=retryDelay;
	}

	@Override
	public boolean isUserDefined()
	{
		return userDefined;
	}

	@Override
	public void setUserDefined(boolean userDefined)
	{
		this.userDefined=userDefined;
	}

	@Override
	public int getMessageSizeStrategy()
	{
		return messageSizeStrategy;
	}

	@Override
	public void setMessageSizeStrategy(int messageSizeStrategy)
	{
		this.messageSizeStrategy=messageSizeStrategy;
	}

	@Override
	public boolean canHandleGlobalTransaction()
	{
		// Only a throwing trigger reports that it can take part in a global transaction.
		return isThrowing;
	}

	@Override
	public TransactionMode getTransactionMode() 
	{
		if(transactionMode==null)
			return TransactionMode.ACTIVITY_USE_ACTIVE_OR_ATTACH;
		
		return transactionMode;
	}

	@Override
	public void setTransactionMode(TransactionMode transactionMode) 
	{
		this.transactionMode=transactionMode;
	}
}
