package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A flow object is the an element in a process model
 * 
 * ProcessObject is an abstract class, that can be spezialized for event,
 * activities and gateways
 */

public abstract class FlowObject extends DiagrammElement {

	/**
	 * A restriction with this maximum never blocks an edge, since the count can never reach it.
	 */
	final static int EDGE_UNLIMITED = Integer.MAX_VALUE;
	/**
	 * A restriction with this maximum rejects every edge of its type, because no count is below
	 * zero.
	 */
	final static int EDGE_FORBIDDEN = 0;

	/***
	 * A Restriction describes the cardinality of {@link Edge}s that may
	 * be added to an Edge of a particular NodeRole. It is necessary to
	 * specify the type of the Edge by the field edgeType.
	 */
	protected static class Restriction {
		/***
		 * If equal to EDGE_UNLIMITED, the number of possible connections is
		 * unlimited
		 */
		int m_max;
		Class<? extends Edge> m_edgeType;
		NodeRole m_role;

		Restriction(Class<? extends Edge> edgeType, int max, NodeRole role) {
			m_max = max;
			m_edgeType = edgeType;
			m_role = role;
		}

		@Override
		public String toString() {
			return "restrict " + m_role + " of max " + m_max + " " + m_edgeType.getSimpleName();
		}

		public boolean isAllowed(Edge edgeToAdd, FlowObject node) {
			// Exact class match: an edge of a subclass of m_edgeType is not counted and not
			// allowed by this restriction.
			if (!edgeToAdd.getClass().equals(m_edgeType))
				return false;
			int nCount = 0;
			for (Edge edge : node.getEdgesByRole(m_role)) {
				if (edge.getClass().equals(m_edgeType))
					nCount++;
			}
			// The new edge is allowed only while the existing count is below the maximum. For
			// example, with a maximum of 1 it is allowed when there are no edges and refused when
			// there is one.
			if (nCount < m_max)
				return true;
			return false;
		}
	}

	private List<Assignment> inAssignments = new ArrayList<Assignment>(2);
	private List<Assignment> outAssignments = new ArrayList<Assignment>(2);

	private Pool pool;
	private List<Lane> lanes;
	private double xpos;
	private double ypos;
	private double width;
	private double height;
	private List<NamespaceDeclaration> namespaceContext;

	private String displayText;

	protected FlowObject(int id, String displayText) {
		super(id);
		this.displayText = displayText;
	}

	public void onRemove() {
	}


	public Point2D getLocation() {
		return new Point2D.Double(xpos, ypos);
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setLocation(Point2D location) {
		// Coordinates are truncated to whole values, for example 12.7 is stored as 12.0.
		xpos = (int) location.getX();
		ypos = (int) location.getY();
	}

	/** {@inheritDoc} */
	@Override
	public FlowObject clone() {
		// Assignments and namespace declarations are copied, so editing the clone leaves the
		// original's lists unchanged. Pool and lanes are not replaced here.
		FlowObject newFlowObject = (FlowObject) super.clone();
		// clone the list of input asignments
		if (inAssignments != null) {
			List<Assignment> newList = new ArrayList<>(inAssignments
					.size());
			for (Assignment assignment : inAssignments) {
				newList.add(assignment.clone());
			}
			newFlowObject.inAssignments = newList;
		}
		// clone the list of output asignments
		if (outAssignments != null) {
			List<Assignment> newList = new ArrayList<>(outAssignments
					.size());
			for (Assignment assignment : outAssignments) {
				newList.add(assignment.clone());
			}
			newFlowObject.outAssignments = newList;
		}
		
		// clone the list of namespace declarations
		if (namespaceContext != null) {
			List<NamespaceDeclaration> newNamespaces = new ArrayList<NamespaceDeclaration>(namespaceContext.size());
			for (NamespaceDeclaration decl : namespaceContext) {
				NamespaceDeclaration newDecl = new NamespaceDeclaration(decl.getPrefix(), decl.getNamespaceURI());
				newNamespaces.add(newDecl);
			}
			newFlowObject.namespaceContext = newNamespaces;
		}

		return newFlowObject;
	}

	/**
	 * Get an array of restriction regarding the possible number of the
	 * each kind of edges that may
	 * be connected to the particular FlowObject.
	 * If the array is
	 * <code> [ ..., Restriction(TYP, n, ROLE), ...]</code>, 
	 * at most <i>n</i> edges of type TYP may be
	 * connected to the FlowObject in the role ROLE.
	 * <br>
	 * For every type of FlowObject, the array of Restriction is STATIC,
	 * i.e. it is the same on every instance. If allowed connections
	 * depend on configuration in the particular instances, this method
	 * must be overwritten.
	 */
	public abstract Restriction[] getRestrictions();

	/**
	 * Unlike Restriction.isAllowed, this accepts subclasses of the required type. It needs an
	 * attached process model and returns a new list in ascending edge ID order.
	 */
	public List<Edge> getEdgesByRole(NodeRole nodeRole, Class<? extends Edge> required) {
		List<Edge> allEdges = getProcessModell().getEdges();
		ArrayList<Edge> result = new ArrayList<Edge>();
		for (Edge edge : allEdges) {
			if (edge.getNode(nodeRole).equals(this) && required.isAssignableFrom(edge.getClass()))
				result.add(edge);
		}
		Collections.sort(result, new Comparator<Edge>() {

			@Override
			public int compare(Edge edge1, Edge edge2) {
				return edge1.getID() - edge2.getID();
			}
		});

		return result;
	}

	/**
	 * Returns a list of edges, where this FlowObject has the specified
	 * role
	 */
	public List<Edge> getEdgesByRole(NodeRole nodeRole) {
		// Scans every edge of the model on each call; the result is a new list sorted by ascending
		// ID.
		List<Edge> allEdges = getProcessModell().getEdges();
		ArrayList<Edge> result = new ArrayList<Edge>();
		for (Edge edge : allEdges) {
			if (edge.getNode(nodeRole).equals(this))
				result.add(edge);
		}

		Collections.sort(result, new Comparator<Edge>() {

			@Override
			public int compare(Edge edge1, Edge edge2) {
				return edge1.getID() - edge2.getID();
			}
		});

		return result;
	}

	/**
	 * Returns a list of all edges of the process modell where this
	 * FlowObject is source or destination, sorted by ID
	 */
	public List<Edge> getInvolvedEdges() {
		List<Edge> allEdges = getProcessModell().getEdges();
		ArrayList<Edge> result = new ArrayList<Edge>();
		for (Edge edge : allEdges) {
			// An edge that starts and ends at this node appears only once.
			if (!edge.getNode(NodeRole.SOURCE).equals(this) && !edge.getNode(NodeRole.DESTINATION).equals(this))
				continue;
			result.add(edge);
		}
		Collections.sort(result, new Comparator<Edge>() {

			@Override
			public int compare(Edge edge1, Edge edge2) {
				return edge1.getID() - edge2.getID();
			}

		});
		return result;
	}

	public List<Lane> getLanes() {
		return lanes;
	}

	public void setLanes(List<Lane> lanes) {
		this.lanes = lanes;
	}

	public Pool getPool() {
		return pool;
	}

	public void setPool(Pool m_pool) {
		this.pool = m_pool;
	}

	/**
	 * Returns the text displayed for this FlowObject.
	 */
	public String getDisplayText() {
		return displayText;
	}

	/**
	 * Set the name of the model elements, that should be displayed. The
	 * caller is responsible to make thisID (or other means of
	 * distincting the model elements) part of the String
	 */
	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	/**
	 * Checks wether it is allowed to connect a particular edge with this
	 * FlowObject. e.g. connecting a conditional edge requires that the
	 * FlowObject is a activity.
	 */
	public boolean isAllowed(Edge edgeToAdd) {
		// The role is taken from the edge. One matching restriction for that role is enough, and a
		// role with no restriction is refused.
		Restriction[] allRestrictions = getRestrictions();
		NodeRole role = edgeToAdd.getRole(this);
		for (int i = 0; i < allRestrictions.length; i++) {
			Restriction restriction = allRestrictions[i];
			if (role == restriction.m_role) {
				if (restriction.isAllowed(edgeToAdd, this))
					return true;
			}
		}
		return false;
	}

	public List<Assignment> getInputAssignments() {
		// Read-only view; changes must go through the add and remove methods.
		return Collections.unmodifiableList(inAssignments);
	}

	public void setInputAssignments(List<Assignment> inAssignments) {
		// The list is stored as given, so later adds and removes change the caller's list in
		// place.
		this.inAssignments = inAssignments;
	}

	public List<Assignment> getOutputAssignments() {
		return Collections.unmodifiableList(outAssignments);
	}

	public void setOutputAssignments(List<Assignment> outAssignments) {
		this.outAssignments = outAssignments;
	}

	public void removeInputAssignment(Assignment assingment) {
		inAssignments.remove(assingment);
	}

	public void removeOutputAssignment(Assignment assingment) {
		outAssignments.remove(assingment);
	}

	public void clearAssignments() {
		inAssignments.clear();
		outAssignments.clear();
	}

	public void addInputAssignment(Assignment assingment) {
		inAssignments.add(assingment);
	}

	public void addOutputAssignment(Assignment assignment) {
		outAssignments.add(assignment);
	}

	
	public List<NamespaceDeclaration> getNamespaceContext() {
		return namespaceContext;
	}

	public void setNamespaceContext(List<NamespaceDeclaration> namespaceContext) {
		this.namespaceContext = namespaceContext;
	}

	/**
	 * Adds the references of this FlowObject to the list; adds nothing by
	 * default.
	 */
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
	}
}
