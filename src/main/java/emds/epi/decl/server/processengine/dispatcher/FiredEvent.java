/*
 * Serializable carrier for one event moving through the dispatcher. It holds the sender name, the
 * quality of service and a variable container of event properties, plus optional context such as
 * transaction, session, user and owner data. Callers can record trigger identifiers as fired and
 * later ask whether one was fired. A sender can also request a response by storing response info
 * together with a node id.
 */
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.impl.baseservice.OrchestraLinkFactory;
import emds.epi.impl.processengine.LocalVars;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class FiredEvent implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty LocalVars, and callers fill it through getEventProperties; for example,
	 * MessageBasedCondition reads OPERATION_NAME from it.
	 */
	private VariableContainer eventProperties;

	private QualityOfService qos;
	private QName sender;

	// Flag das gesetzt ist, wenn ein RReponse angefordert wurde.
	private boolean wantResponse = false;
	/**
	 * Set only by aquireResponse, together with wantResponse and nodeID, and stays null until
	 * then.
	 */
	private Serializable responseInfo = null;
	private String nodeID;

	private Reference<?> senderReference;
	
	private String globalTransaction;
	
	private ElementContext ownerDescription;
	
	private OrchestraLink ownerElement;
	
	private UserInfo userInfo;
	
	private boolean isRoundTrip;
	
	/**
	 * Holds the identifiers passed to setTriggerFired; because it is a HashSet, an identifier
	 * passed twice is stored once.
	 */
	private Set<String> firedTriggers;
	
	private String globalSessionIdentifier=null;

	public FiredEvent(QName sender, QualityOfService qos, Reference<?> senderReference)
	{
		this.sender = sender;
		this.qos = qos;
		this.eventProperties = new LocalVars();
		this.senderReference = senderReference;
		this.isRoundTrip = false;
		this.firedTriggers = new HashSet<String>();
		
		if (senderReference != null)
		{
			// The owner link is built from the sender reference only when one is given; otherwise
			// it stays null until setOwnerElement is called.
			this.ownerElement = OrchestraLinkFactory.createOrchestraLink(senderReference);
		}
	}
	
	public ElementContext getOwnerDescription()
	{
		return ownerDescription;
	}
	
	public void setOwnerDescription(ElementContext ownerDescription)
	{
		this.ownerDescription = ownerDescription;
	}
	
	public String getGlobalTransaction()
	{
		return globalTransaction;
	}
	
	public void setGlobalTransaction(String globalTransaction)
	{
		this.globalTransaction = globalTransaction;
	}

	public Reference<?> getSenderReference()
	{
		return senderReference;
	}

	/**
	 * @return Returns the nodeID.
	 */
	public String getNodeID()
	{
		return nodeID;
	}

	/**
	 * Sets the flag to true with no way to clear it again, and a second call overwrites the
	 * response info and node id.
	 */
	public void aquireResponse(Serializable responseInfo, String nodeID)
	{
		this.wantResponse = true;
		this.responseInfo = responseInfo;
		this.nodeID = nodeID;
	}

	public boolean wantResponse()
	{
		return this.wantResponse;
	}

	public Serializable getResonseObject()
	{
		return this.responseInfo;
	}

	public QName getSender()
	{
		return sender;
	}

	public QualityOfService getQualityOfService()
	{
		return qos;
	}

	public VariableContainer getEventProperties()
	{
		return eventProperties;
	}

	/**
	 * Relies on Object.toString, so the text shows the class name and identity hash rather than
	 * the event's contents.
	 */
	public String toString()
	{
		return "External event " + super.toString();
	}

	/**
	 * @return Returns the ownerElement.
	 */
	public OrchestraLink getOwnerLink()
	{
		return ownerElement;
	}

	/**
	 * @param ownerElement The ownerElement to set.
	 */
	public void setOwnerElement(OrchestraLink ownerElement)
	{
		this.ownerElement = ownerElement;
	}
	
	public boolean isRoundTrip()
	{
		return this.isRoundTrip;
	}
	
	/**
	 * One-way switch: once it is set, the event stays a round trip.
	 */
	public void setRoundTrip()
	{
		this.isRoundTrip = true;
	}
	
	public void setUserInfo(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}
	
	public UserInfo getUserInfo()
	{
		return this.userInfo;
	}
	
	public void setTriggerFired(String triggerIdentifier)
	{
		this.firedTriggers.add(triggerIdentifier);
	}
	
	public boolean isTriggerFired(String triggerIdentifier)
	{
		return this.firedTriggers.contains(triggerIdentifier);
	}

	public String getGlobalSessionIdentifier()
	{
		return globalSessionIdentifier;
	}

	public void setGlobalSessionIdentifier(String globalSessionIdentifier)
	{
		this.globalSessionIdentifier = globalSessionIdentifier;
	}
	
}
