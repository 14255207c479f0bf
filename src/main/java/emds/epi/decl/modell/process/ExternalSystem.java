package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.util.List;

/***
 * Describes an external system that is part of the process
 */
public class ExternalSystem extends FlowObject {

	Reference<?> channelRef;
	boolean isInbound;
	boolean isOutbound;
	/***
	 * DFE-specific info if this external system relates to an external system or a channel
	 */
	String role;

	/***
	 * A ChannelOrExternalSystem specified for a channel or similar, has to be
	 * resolved using the scenario depending on if it is an external system or a
	 * channel
	 */
	transient ScenarioElement channel;

	/**
	 * Inbound systems may both send and receive any number of message edges.
	 */
	static final transient FlowObject.Restriction[] RESTRICTIONS_INBOUND = new FlowObject.Restriction[] { new FlowObject.Restriction(EdgeMessage.class, EDGE_UNLIMITED, NodeRole.SOURCE),
			new FlowObject.Restriction(EdgeMessage.class, EDGE_UNLIMITED, NodeRole.DESTINATION) };

	/**
	 * Outbound systems only receive message edges and can never be a message source.
	 */
	static final transient FlowObject.Restriction[] RESTRICTIONS_OUTBOUND = new FlowObject.Restriction[] { new FlowObject.Restriction(EdgeMessage.class, EDGE_UNLIMITED, NodeRole.DESTINATION) };

	public ExternalSystem(int id, String name, boolean isInbound, boolean isOutbound) {
		super(id, name);
		this.isInbound = isInbound;
		this.isOutbound = isOutbound;
	}

	public Restriction[] getRestrictions() {
		// Inbound takes precedence when both flags are set.
		if (isInbound)
			return RESTRICTIONS_INBOUND;
		else if (isOutbound)
			return RESTRICTIONS_OUTBOUND;
		else
			// neither flag set: treated like an inbound system
			return RESTRICTIONS_INBOUND;
	}

	/**
	 * Returns the channel or the external system this element is connected to
	 */
	public Reference<?> getParticipant() {
		return channelRef;
	}

	/**
	 * The participant must not be null. It is kept both as the element and as its reference, so
	 * the name stays linked while the element is held.
	 */
	public void setParticipant(ScenarioElement participant) {
		channel = participant;
		channelRef = participant.getReference();
	}

	/** {@inheritDoc} */
	@Override
	public String getDisplayText() {
		// While a participant element is held, its name replaces the stored display text on every
		// read. After deserialization the transient field is null and the stored text is used.
		if (channel != null)
			super.setDisplayText(channel.getName());
		return super.getDisplayText();
	}

	/** {@inheritDoc} */
	@Override
	public void setDisplayText(String text) {
		// Renaming this node also renames the linked channel or external system.
		super.setDisplayText(text);
		if (channel != null)
			channel.setName(text);
	}

	/** {@inheritDoc} */
	@Override
	public void getReferenceElements(ProcessScenarioReader reader, List<Reference<?>> referenceList) {
		super.getReferenceElements(reader, referenceList);
		referenceList.add(channelRef);
	}

	/**
	 * Return the role (normally in DFE) that distinguishes external system and channel 
	 */
	public String getRole() {
		// The default is written back into the field, so later reads return it even if the
		// reference changes.
		if (role == null && channelRef!=null && channelRef.getTypeName().equals("Channel"))
			// without a role, channel references default to the channel role
			role="Channel";
		return role;
	}

	/** 
	 * Set the role (normally in DFE) that distinguishes external system and channel 
	 */
	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * Return <code>true</code> if this ExternalSystem is an inbound interface,
	 * i.e. a sender of messages.
	 */
	public boolean isInbound() {
		return isInbound;
	}

	/**
	 * If <code>true</code>, the ExternalSystem is an inbound interface, i.e. a
	 * sender of messages
	 * 
	 * @param isInbound
	 *            A flag to change the nature of the external system
	 */
	public void setInbound(boolean isInbound) {
		this.isInbound = isInbound;
	}

	/**
	 * Returns <code>true</code> if this ExternalSystem is an outbound
	 * interface, i.e. a receiver of messages.
	 */
	public boolean isOutbound() {
		return isOutbound;
	}

	/**
	 * If <code>true</code>, the ExternalSystem is an outbound interface, i.e. a
	 * receiver of messages.
	 * 
	 * @param isOutbound
	 *            A flag that has to be set to <code>true</code>to make this
	 *            external system an outbound interface
	 */
	public void setOutbound(boolean isOutbound) {
		this.isOutbound = isOutbound;
	}
}
