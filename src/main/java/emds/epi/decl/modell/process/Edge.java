package emds.epi.decl.modell.process;

/**
 * An edge in the process diagram.
 */
public abstract class Edge extends DiagrammElement {
	protected Edge(int id) {
		super(id);
	}

	@Override
	public Edge clone() {
		Edge rc = (Edge) super.clone();
		// The clone gets its own slot array, so it can be reconnected without moving this edge.
		// The connected nodes themselves are shared.
		rc.m_arNode = m_arNode.clone();
		return rc;
	}

	protected Edge(int id, FlowObject source, FlowObject target) {
		super(id);
		setNode(source, NodeRole.SOURCE);
		setNode(target, NodeRole.DESTINATION);
	}

	/**
	 * Indexed by NodeRole ordinal. isApplicable reads slots 0 and 1 directly as source and
	 * destination, so those roles must keep these ordinals.
	 */
	FlowObject[] m_arNode = new FlowObject[2];

	public FlowObject getNode(NodeRole role) {
		return m_arNode[role.ordinal()];
	}

	public void setNode(FlowObject node, NodeRole role) {
		m_arNode[role.ordinal()] = node;
	}

	/**
	 * Connect two nodes, i.e. set the source and the destination of this edge.
	 * 
	 * @param source
	 *            The new source
	 * @param destination
	 *            The new destination
	 */
	public void connect(FlowObject source, FlowObject destination) {
		setNode(source, NodeRole.SOURCE);
		setNode(destination, NodeRole.DESTINATION);

	}

	/**
	 * Compares by identity. An edge whose source and destination are the same node reports SOURCE.
	 */
	public NodeRole getRole(FlowObject node) {
		if (m_arNode[NodeRole.SOURCE.ordinal()] == node)
			return NodeRole.SOURCE;
		if (m_arNode[NodeRole.DESTINATION.ordinal()] == node)
			return NodeRole.DESTINATION;
		return NodeRole.UNDEFINED;
	}

	/**
	 * Is this edge allowed by both connected nodes?
	 * 
	 * @return true, if source and destination are set and both allow this edge
	 */
	public boolean isApplicable() {
		// Both ends must be set. The source is asked first, and the destination only if the source
		// accepts.
		FlowObject start = m_arNode[0];
		if (start != null) {
			if (start.isAllowed(this)) {
				// first node is okay, so check the second
				FlowObject end = m_arNode[1];
				if (end != null) {
					if (end.isAllowed(this))
						return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
		return false;
	}
}
