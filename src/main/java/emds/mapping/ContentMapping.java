/*
 * Holds the contents of one mapping between a source and a target content definition: visible
 * expressions, function invocations, an optional before-enter script, and value-mapping edges that
 * feed source expressions into target attributes. Editing calls (addNode, addEdge, removeNode,
 * removeEdge) change these lists and report changes through logChange and notifyViews.
 * logExpressions and logValueMappings replay the stored contents as node and edge creations.
 * serializeAttrMappings writes everything to a MappingEncoder: invocations in dependency order,
 * then expressions, the script, and finally one "map" element per value mapping. Subclasses supply
 * the source and target.
 */
package emds.mapping;

import emds.mapping.expr.AbstractFunctionCall;
import emds.mapping.expr.EditablePathExpression;
import emds.mapping.expr.Expression;
import emds.mapping.expr.InternalPathExpression;
import emds.mapping.expr.InvocationResult;
import emds.mapping.expr.VisibleExpression;
import emds.mapping.script.Script;
import emds.mapping.script.Type;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.ValueDef;
import emds.ngraph.ChangeInfo;
import emds.ngraph.ChangeState;
import emds.ngraph.model.decl.EdgeInterface;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.MappingEdgeInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.StructuredElementInterface;
import emds.ngraph.model.nodes.StructuredElement;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public abstract class ContentMapping extends StructuredElement implements MappingEdgeInterface {

	/** default x position of internal path expressions without a stored location */
	public static int DEFAULT_XPOS = 440;

	/** The attributemappings consist of a set of edges between
	 * attributes of the source and the target externalMapping type and displays of the internalMapping
	 * If the edge has the same source and target it maps a ScalarType to the field valueOfSourceNode
	 */
	protected List<ValueMapping> valueMappings = new LinkedList<ValueMapping>();
	/**
	 * Expressions placed in this mapping; addVisibleExpression also makes this mapping their
	 * structural parent.
	 */
	protected List<VisibleExpression> expressions = new ArrayList<VisibleExpression> ();
	/**
	 * Only one script kind, BEFORE_ENTER, is kept; setStatement ignores scripts of other types and
	 * getScript returns null for them.
	 */
	protected Script beforeScript = null;
	/**
	 * Function invocations owned by this mapping. Their stored order is not the serialization
	 * order; orderInvocations computes that.
	 */
	protected List<Invocation> invocations = new LinkedList<Invocation>();

	public void clearStatement (Type type) {
		if (type == Type.BEFORE_ENTER) beforeScript = null;
	}

	public void setStatement(Script script) {
		if (script.getType() == Type.BEFORE_ENTER) {
			beforeScript = script;
		}
	}

	public final Script getScript (Type scriptType) {
		if (scriptType == Type.BEFORE_ENTER) {
			return beforeScript;
		}
		return null;
	}

	@Override
	public void getStructureInfo (ChangeInfo changeInfo) {
		// the valuemapping edges belong to a mapping; since we may have more than one mapping for a ValueMapping
		// we cannot get them from the inMappings and outMappings of the target and source node
	}

	@Override
	public void logSubStructure () {
	}

	/**
	 * Picks coordinates from a LocationInfo. isLocal prefers the node-mapping pair and otherwise
	 * the tree-mapping pair. A negative value counts as unset and falls back to the other pair,
	 * one axis at a time. Example: local with nodeMappingX -1 and treeMappingX 440 gives x = 440.
	 */
	private Point2D getPosition(LocationInfo loc, boolean isLocal) {
		int x,y;
		if (isLocal) {
			x = loc.nodeMappingX;
			y = loc.nodeMappingY;
			if (x < 0) x = loc.treeMappingX;
			if (y < 0) y = loc.treeMappingY;
		} else {
			x = loc.treeMappingX;
			y = loc.treeMappingY;
			if (x < 0) x = loc.nodeMappingX;
			if (y < 0) y = loc.nodeMappingY;
		}
		return new Point(x,y);
	}

	/**
	 * Replays stored nodes as created at their saved positions, invocations first. Elements
	 * without a saved location are skipped, except internal path expressions, which get a location
	 * built with DEFAULT_XPOS. Each created node then logs its own sub-structure.
	 */
	public void logExpressions (Map<NodeInterface, LocationInfo> nodePositions, boolean isLocal) {
		for (Invocation invocation : invocations) {
			LocationInfo loc =	nodePositions.get(invocation);
			if (loc == null) continue;
			Point2D pos = getPosition(loc, isLocal);
			logChange(ChangeState.NODE_CREATED, invocation, pos);
			notifyViews();
			invocation.logSubStructure();
		}
		for (VisibleExpression expr : expressions) {
			LocationInfo loc = nodePositions.get(expr);
			if (loc == null) {
				// if not set then put it decent default position from the left
				if (!(expr instanceof InternalPathExpression)) continue;
				loc = new LocationInfo(-1, -1, DEFAULT_XPOS, -1);
			}
			Point2D pos = getPosition(loc, isLocal);
			logChange(ChangeState.NODE_CREATED, expr, pos);
			notifyViews();
			if (expr instanceof StructuredElement) {
				((StructuredElement)expr).logSubStructure();
			}
		}
	}

	/**
	 * Edges are logged after the nodes, with a single notifyViews for all value mappings. Argument
	 * assignments of invocations and then expressions follow.
	 */
	public void logValueMappings () {
		// set the valuemapping edges
		for (ValueMapping valueMapping : valueMappings) {
			logChange(ChangeState.EDGE_CREATED, valueMapping);
		}
		notifyViews();
		for (Invocation call : invocations) {
			call.logArgumentAssignments();
		}
		for (VisibleExpression expr : expressions) {
			expr.logArgumentAssignments();
		}
	}

	@Override
	public GraphElementInterface makeClone () {
		return null;
	}

	@Override
	public abstract BaseContentDef getSource ();

	@Override
	public abstract BaseContentDef getTarget ();

	/**
	 * Invocations are written before expressions, the script and the map elements. Each map
	 * element names the target attribute id and references its source expression through
	 * writeArgRef.
	 */
	protected void serializeAttrMappings (MappingEncoder encoder) throws XMLStreamException {
		for (Invocation call : orderInvocations (invocations)) {
			call.serialize(encoder);
		}
		for (VisibleExpression expr : expressions) {
			expr.serialize (encoder);
		}
		if (beforeScript != null) {
			beforeScript.serialize(encoder);
		}
		for (ValueMapping valueMapping : valueMappings) {
			Expression sourceExpr = valueMapping.getSourceExpression ();
			encoder.startElement("map");
			AttributeDef destAttr = valueMapping.getTarget();
			encoder.writeAttribute("destAttr", destAttr.getId());
			encoder.writeArgRef(sourceExpr);
			encoder.endElement();
		}
	}

	/**
	 * Orders invocations so that any invocation whose result feeds another one's argument comes
	 * first. Example: if B takes A's result and the list is [B, A], the result is [A, B]. Lists of
	 * fewer than two are returned unchanged.
	 */
	private List<Invocation> orderInvocations (List<Invocation> invocations) {
		int icnt = invocations.size();
		if (icnt < 2) return invocations;
		ArrayList<Invocation> orderedList = new ArrayList<Invocation>(icnt);

		for (Invocation invocation : invocations) {
			addInvocationIntoOrderedList (orderedList, invocation);
		}
		return orderedList;
	}

	/**
	 * Depth-first. All invocations this one depends on are placed before it. The contains check
	 * stops an invocation reached along several paths from being added twice.
	 */
	private void addInvocationIntoOrderedList (List<Invocation> orderedList, Invocation invocation) {
		if (orderedList.contains (invocation)) return;
		for (Assignment argumentAssigment : invocation.getArgumentAssignments()) {
			addDependentInvocationsIntoOrderedList (orderedList, argumentAssigment.getSourceExpression());
		}
		orderedList.add(invocation);
	}

	/**
	 * Only VisibleExpression sources are followed. An InvocationResult leads to its owning
	 * invocation. Other visible expressions are searched through their own arguments, so
	 * dependencies hidden behind intermediate expressions are still found.
	 */
	private void addDependentInvocationsIntoOrderedList (List<Invocation> orderedList, Expression expression) {
		if (expression instanceof VisibleExpression) {
			if (expression instanceof InvocationResult) {
				InvocationResult invocationResult = (InvocationResult) expression;
				Invocation dependentInvocation = invocationResult.getOwner();
				// recurse to resolve dependent function results
				addInvocationIntoOrderedList (orderedList, dependentInvocation);
			} else {
				VisibleExpression visibleExpression = (VisibleExpression) expression;
				for (Assignment argumentAssigment : visibleExpression.getArgumentAssignments()) {
					addDependentInvocationsIntoOrderedList (orderedList, argumentAssigment.getSourceExpression());
				}
			}
		}
	}

	public final List<VisibleExpression> getExpressions () {
		return expressions;
	}

	/**
	 * Accepts only visible expressions and invocations and returns false for any other node. A
	 * function call logs its inner structure after its own creation. An editable path expression
	 * is wired to this mapping's source definition by an edge whose model is the expression
	 * itself.
	 */
	@Override
	public boolean addNode (NodeInterface newNode, Point2D mousePoint, NodeInterface next) {
		if (newNode instanceof VisibleExpression) {
			VisibleExpression expr = (VisibleExpression) newNode;
			addVisibleExpression(expr);
			logChange(ChangeState.NODE_CREATED, newNode, mousePoint);
			notifyViews();
			if (expr instanceof AbstractFunctionCall) {
				AbstractFunctionCall call = (AbstractFunctionCall) expr;
				call.logSubStructure();
			} else if (expr instanceof EditablePathExpression) {
				// add editable expression with default connection
				EditablePathExpression pathExpr = (EditablePathExpression)expr;
				BaseContentDef sourceNode = this.getSource();
				pathExpr.addEdge(pathExpr, sourceNode, pathExpr);
				pathExpr.notifyViews();
			}
			return true;
		}
		if (newNode instanceof Invocation) {
			Invocation invocation = (Invocation) newNode;
			addInvocation (invocation);
			logChange(ChangeState.NODE_CREATED, newNode, mousePoint);
			notifyViews();
			invocation.logSubStructure();
			return true;
		}
		return false;
	}

	public final void addVisibleExpression (VisibleExpression expr) {
		expressions.add(expr);
		expr.setStructParent(this);
	}

	public final void addInvocation (Invocation invocation) {
		invocations.add (invocation);
		invocation.setStructParent(this);
	}

	/**
	 * Edges touching the node are removed through the top-level structure first, so that no edge
	 * there still refers to it. Then it is dropped from its list, its parent is cleared and the
	 * removal is logged.
	 */
	@Override
	public boolean removeNode (NodeInterface nodeModel) {
		if (nodeModel instanceof VisibleExpression) {
			VisibleExpression expr = (VisibleExpression) nodeModel;
			StructuredElementInterface graphModel = getTopLevelStructure ();
			graphModel.removeContainedRelatedEdges(nodeModel, true);
			// the expression may contain a different edge set
			removeExpression (expr);
			nodeModel.setStructParent(null);
			logChange(ChangeState.NODE_REMOVED, nodeModel);
			return true;
		}
		if (nodeModel instanceof Invocation) {
			Invocation invocation = (Invocation) nodeModel;
			StructuredElementInterface graphModel = getTopLevelStructure ();
			graphModel.removeContainedRelatedEdges(nodeModel, true);
			// the invocation may contain a different edge set
			removeInvocation(invocation);
			nodeModel.setStructParent(null);
			logChange(ChangeState.NODE_REMOVED, nodeModel);
			return true;
		}
		return false;
	}

	public final void removeExpression (Expression expr) {
		expressions.remove(expr);
	}

	public final void removeInvocation (Invocation invocation) {
		invocations.remove(invocation);
	}

	/**
	 * Adds to result the source attributes used by invocations and value mappings. Expressions are
	 * not queried here.
	 */
	public void getSourceAttributes (Set<AttributeDef> result) {
		for (Invocation call : invocations) {
			call.getSourceAttributes(result);
		}
		for (ValueMapping mapping : valueMappings) {
			mapping.getSourceAttributes(result);
		}
	}

	public void getTargetAttributes (Set<AttributeDef> result) {
		for (ValueMapping mapping : valueMappings) {
			result.add(mapping.getTarget());
		}
	}

	/**
	 * Collects every ValueDef that sourceExpr feeds: invocation arguments, expression arguments
	 * and value mappings. Value mappings are matched by identity, and a value with several
	 * consumers yields several entries.
	 */
	public List<ValueDef> getTargetsOf (Expression sourceExpr) {
		List<ValueDef> targets = new ArrayList<ValueDef>(4);
		for (Invocation invocation : invocations) {
			ValueDef target = invocation.getTargetOfArgument (sourceExpr);
			if (target != null) {
				targets.add (target);
			}
		}
		for (Expression expr : expressions) {
			VisibleExpression editable = (VisibleExpression)expr;
			ValueDef target = editable.getTargetOfArgument (sourceExpr);
			if (target != null) {
				targets.add (target);
			}
		}
		for (ValueMapping attributeMapping : valueMappings) {
			if (attributeMapping.getSourceExpression() == sourceExpr) {
				targets.add (attributeMapping.getTarget());
			}
		}
		return targets;
	}

	/**
	 * Returns the first value mapping whose target is this exact attribute object, or null if none
	 * matches.
	 */
	public ValueMapping getMappingForTarget (AttributeDef target) {
		for (ValueMapping mapping : valueMappings) {
			if (mapping.getTarget() == target) return mapping;
		}
		return null;
	}

	/**
	 * Only ValueMapping edges are stored. Both ends are set before the edge is added and logged;
	 * any other edge type returns false.
	 */
	@Override
	public boolean addEdge (EdgeInterface newEdgeModel, NodeInterface sourceModel, NodeInterface targetModel) {
		if (newEdgeModel instanceof ValueMapping) {
			ValueMapping valueMapping = (ValueMapping) newEdgeModel;
			valueMapping.setSource(sourceModel);
			valueMapping.setTarget(targetModel);
			valueMappings.add (valueMapping);
			logChange(ChangeState.EDGE_CREATED, (GraphElementInterface)newEdgeModel);
			return true;
		}
		return false;
	}

	/**
	 * When the target is the mapping's own target definition, the source feeds the node's value
	 * through a NodeValueMapping; otherwise an AttributeMapping is made. The edge is added without
	 * logChange; logValueMappings reports it later.
	 */
	public void addAttributeMapping (Expression sourceExpr, AttributeDef target) {
		ValueMapping valueMapping = null;
		BaseContentDef targetDef = getTarget();
		if (target == targetDef) {
			valueMapping = new NodeValueMapping (sourceExpr, target);
		} else {
			valueMapping = new AttributeMapping (sourceExpr, target);
		}
		valueMappings.add(valueMapping);
	}

	/**
	 * Child invocations and structured expressions are asked first, then matching edges of this
	 * mapping are removed. With considerChildren an edge is removed when nodeModel.contains either
	 * end; without it, only when an end is nodeModel itself.
	 */
	@Override
	public void removeContainedRelatedEdges (NodeInterface nodeModel, boolean considerChildren) {
		// find containers 'this' contains and ask them
		for (Invocation invocation : invocations) {
			invocation.removeContainedRelatedEdges (nodeModel, considerChildren);
		}
		for (VisibleExpression expr : expressions) {
			if (expr instanceof StructuredElementInterface) {
				StructuredElementInterface structure = (StructuredElementInterface)expr;
				structure.removeContainedRelatedEdges (nodeModel, considerChildren);
			}
		}
		// find edges in this to remove
		ArrayList<ValueMapping> toRemove = new ArrayList<ValueMapping>(20);
		for (ValueMapping valueMapping : valueMappings) {
			// without considerChildren only edges directly attached to the node are removed
			if (considerChildren) {
				if (nodeModel.contains(valueMapping.getSource()) || nodeModel.contains(valueMapping.getTarget())) {
					toRemove.add(valueMapping);
				}
			} else if (nodeModel == valueMapping.getSource() || nodeModel == valueMapping.getTarget()) {
				toRemove.add(valueMapping);
			}
		}
		for (ValueMapping valueMapping : toRemove) {
			removeEdge(valueMapping);
		}
		this.notifyViews();
	}

	@Override
	public boolean removeEdge (EdgeInterface edgeModel) {
		// Logs a removal only when the edge was actually present.
		if (valueMappings.remove(edgeModel)) {
			logChange(ChangeState.EDGE_REMOVED, (GraphElementInterface)edgeModel);
			return true;
		};
		return false;
	}

	public boolean hasAttributeMappings () {
		return (!valueMappings.isEmpty());
	}

	public boolean hasStatements () {
		return (beforeScript != null);
	}
}
