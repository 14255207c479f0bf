package emds.epi.decl.modell.process;

/**
 * An Edge that embeds the messages send to processes.
 */
public class EdgeMessage extends Edge {
	public EdgeMessage(int id) {
		super(id);
	}

	public EdgeMessage(int id, FlowObject source, FlowObject target) {
		super(id, source, target);
	}
	@Override
	public boolean isApplicable() {
		FlowObject start = m_arNode[0];
		if (start != null) {
			if (start.isAllowed(this)) {
				// first edge is okay, so check the second
				FlowObject end = m_arNode[1];
				if (end != null) {
					if (end.isAllowed(this)) {
						// Extra rules for a message into an external system. If it is inbound
						// only, the sender must be a ResponseTask. Otherwise, a ServiceProvider
						// participant requires a ServiceResponse sender. Any other participant is
						// accepted.
						if (end instanceof ExternalSystem) {
							ExternalSystem extSystem = (ExternalSystem) end;
							if (extSystem.isInbound && (!extSystem.isOutbound)) {
								// Only inbound allowed? Must be a response task!
								if (start instanceof ResponseTask)
									return true;
								else
									// no response task ==> forbidden
									return false;
							} else {
								if (extSystem.getParticipant().getTypeName().equals("ServiceProvider")) {
								// Service provider? Must be service response
									if (start instanceof ServiceResponse)
										return true;
									else
										// no service response ==> forbidden
										return false;
								}
							}
						} else {
							// A message leaving an external system whose participant is a
							// ServiceDeclaration may not reach a node that is not an external
							// system.
							if (start instanceof  ExternalSystem) {
								ExternalSystem extSystem = (ExternalSystem) start;
								if ( extSystem.getParticipant().getTypeName().equals("ServiceDeclaration"))
									return false;
							}
						}
						return true;
					}
				} else {
					// Not applicable 
					return false;
				}
			}
		} else {
			// Not applicable 
			return false;
		}
		// Not applicable 
		return false;
	}
}
