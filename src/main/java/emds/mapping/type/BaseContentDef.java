/*
 * Models one node of an XML content definition tree: an ordered list of child definitions,
 * attribute definitions keyed by qualified name, an optional simple content type, and edges whose
 * source is this node. Structural edits such as addChild, addNode, removeNode and addEdge first
 * update these collections and then report each change through logChange and notifyViews, so views
 * follow the model. Recursive walks over childDefs serve lookup, structural comparison, id
 * renumbering, edge cleanup and the building of node and path expressions that locate a definition
 * relative to this one. Deep copies are made with copyDeepFrom.
 */
package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.IdGenerator;
import emds.mapping.expr.AbstractNodeExpression;
import emds.mapping.expr.ChildNodeExpression;
import emds.mapping.expr.Expression;
import emds.mapping.expr.InternalPathExpression;
import emds.mapping.expr.ParentNodeExpression;
import emds.mapping.expr.PathExpression;
import emds.mapping.expr.SelfNodeExpression;
import emds.mapping.expr.SelfPathExpression;
import emds.ngraph.ChangeInfo;
import emds.ngraph.ChangeState;
import emds.ngraph.model.decl.EdgeInterface;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.StructuredElementInterface;
import emds.ngraph.model.nodes.StructuredElement;
import emds.ngraph.tree.model.TreeNodeRelationshipInterface;
import emds.util.type.ArgumentType;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public abstract class BaseContentDef extends StructuredElement implements ContentDef {

	/**
	 * Child order matters: it drives positions, structural comparison and the order in which path
	 * searches try children.
	 */
	protected List<BaseContentDef> childDefs = new ArrayList<BaseContentDef>();
	/**
	 * LinkedHashMap keeps attributes in insertion order, so iteration in logging, comparison and
	 * id resets is stable, and it holds at most one definition per name.
	 */
	private Map<QName, XMLAttributeDef> xmlAttributeDefs = new LinkedHashMap<QName, XMLAttributeDef>();
	/**
	 * Holds only edges whose source is this node, as addEdge enforces.
	 */
	private final ArrayList<EdgeInterface> edges = new ArrayList<EdgeInterface>();
	private SimpleTypeDefInterface type;
	private boolean isSource;
	/**
	 * A non-null value means the content type is referenced by name, as referencesType reports.
	 */
	protected String typename;

	protected BaseContentDef(boolean isSource) {
		this.isSource = isSource;
	}

	/**
	 * Copies the cloned type, the source flag, the type name, a clone of every attribute and a
	 * clone of every child into this object, but not the edges. Entries are added to what this
	 * object already holds, and each child is expected to be an XMLElementDef.
	 */
	protected final void copyDeepFrom(BaseContentDef other) {
		copyTypeFrom(other.getContentType());
		isSource = other.isSource;
		this.typename = other.typename;
		for (XMLAttributeDef attr : other.xmlAttributeDefs.values()) {
			XMLAttributeDef xmlAttrDef = (XMLAttributeDef)attr.makeClone();
			xmlAttributeDefs.put(xmlAttrDef.getName(), xmlAttrDef);
		}
		for (BaseContentDef child : other.childDefs) {
			// Each clone is re-parented to this copy through both its structural parent and its
			// parent field, so it does not point back into the source tree.
			XMLElementDef clone = (XMLElementDef)child.makeClone();
			clone.setStructParent(this);
			childDefs.add(clone);
			clone.parent = this;
		}
	}

	@Override 
	public abstract BaseContentDef makeClone();

	/**
	 * Records the subtree as creation events: attributes first, then each child with its own
	 * nested ChangeInfo filled recursively, then the edges.
	 */
	@Override
	public void getStructureInfo(ChangeInfo changeInfo) {
		for (XMLAttributeDef attr : xmlAttributeDefs.values()) {
			changeInfo.add(ChangeState.NODE_CREATED, this, attr);
		}
		for (NodeInterface child : childDefs) {
			ChangeInfo childInfo = changeInfo.add(ChangeState.NODE_CREATED, this, child);
			if (child instanceof StructuredElementInterface) {
				((StructuredElementInterface)child).getStructureInfo(childInfo);
			}
		}
		for (EdgeInterface edge : edges) {
			changeInfo.add(ChangeState.EDGE_CREATED, this, (GraphElementInterface)edge);
		}
	}

	/**
	 * Replays the creation of attributes, children and edges through logChange and calls
	 * notifyViews after each step so views catch up incrementally; a nested structure is replayed
	 * after its own creation event and before the next sibling.
	 */
	@Override
	public void logSubStructure() {
		for (XMLAttributeDef attr : xmlAttributeDefs.values()) {
			logChange(ChangeState.NODE_CREATED, attr);
		}
		notifyViews();
		for (NodeInterface child : childDefs) {
			logChange(ChangeState.NODE_CREATED, child);
			notifyViews();
			if (child instanceof StructuredElementInterface) {
				((StructuredElementInterface)child).logSubStructure();
			}
			notifyViews();
		}
		for (EdgeInterface edge : edges) {
			logChange(ChangeState.EDGE_CREATED, (GraphElementInterface)edge);
			notifyViews();
		}
	}

	/**
	 * Clears view references on this node, on its attributes and recursively on every child.
	 */
	@Override
	public void clearViewReferences() {
		super.clearViewReferences();
		for (XMLAttributeDef xmlAttr : getXMLAttributeDefs()) {
			xmlAttr.clearViewReferences();
		}
		for (BaseContentDef child : childDefs) {
			child.clearViewReferences();
		}		
	}

	abstract String getTargetNamespace();

	/**
	 * Two definitions match when both lack a content type or have structurally equal ones, when
	 * they have the same attribute names with matching definitions, and when they have the same
	 * number of children that match pairwise in order; swapping two children therefore makes them
	 * unequal. The count check before the loop keeps otherChildren.next() from running out.
	 */
	protected boolean hasEqualStructure(ContentDef other) {
		if (this.type == null) {
			if (other.getContentType() != null) return false;
		}
		else {
			SimpleTypeDefInterface othertype = other.getContentType();
			if (othertype == null || !type.hasEqualStructure(othertype)) return false;
		}
		if (getXMLAttributeCount() != other.getXMLAttributeCount()) return false;
		for (XMLAttributeDef attr : getXMLAttributeDefs()) {
			QName attrName = attr.getName();
			AttributeDef otherAttr = other.lookupXMLAttributeDef(attrName);
			if (otherAttr == null || !attr.hasEqualStructure(otherAttr)) return false;
		}
		if (this.getChildDefCount() != other.getChildDefCount()) return false;
		Iterator<? extends ContentDef> otherChildren = other.getChildDefs().iterator();
		for (BaseContentDef child : getChildDefs()) {
			ContentDef otherChild = otherChildren.next();
			if (!child.hasEqualStructure(otherChild)) return false;
		}
		return true;
	}

	@Override
	public void writeInfo(StringBuilder builder) {
		super.writeInfo(builder);
		builder.append(" \"");
		builder.append(getDisplayName());
		builder.append('"');
	}

	public boolean isSource() { return isSource; }
	public boolean isTypeImported() { return referencesType(); }
	public final boolean referencesType() { return typename != null; }
	public final String getTypeName() { return typename; }
	public void setTypename(String typename) { this.typename = typename; }
	
	void clearReferences() {
		typename = null;
	}

	@Override
	public int getPositionOf(ContentDef child) {
		return childDefs.indexOf(child);
	}

	public abstract void setDisplayName(String displayName);

	public void copyTypeFrom(SimpleTypeDefInterface type) {
		if (type == null) {
			this.type = null;
		}
		else {
			this.type = type.makeClone();
		}
	}

	public void setContentType(SimpleTypeDefInterface type) {
		this.type = type;
	}

	@Override
	public SimpleTypeDefInterface getContentType() {
		return type;
	}

	@Override
	public SimpleType getValueType() {
		if (type == null) return null;
		return type.getBaseType();
	}
	
	public void setValueType(SimpleType valueType) {
		if (valueType == null) {
			type = null;
		}
		else {
			type = BaseTypeDef.lookupSimpleType(valueType);
		}
	}
	
	/**
	 * Text content is allowed exactly when there are no child definitions; hasTextContent also
	 * needs a content type.
	 */
	public final boolean allowesTextContent() {
		return childDefs.isEmpty();
	}

	public final boolean hasTextContent() {
		return childDefs.isEmpty() && type != null;
	}

	/**
	 * True only for a text-only node whose base type has the expression's type as a subtype; a
	 * null expression type gives false.
	 */
	public boolean isAssignable(Expression argExpr) {
		if (!hasTextContent()) return false;
		ArgumentType argType = argExpr.getType();
		return argType != null && argType.isSubtype(type.getBaseType());
	}

	/**
	 * Search the children recursively for an element definition with the given id.
	 * @param id the id to be searched for.
	 * @return the element definition or null if not found.
	 */
	public XMLElementDef lookupElementById(String id) {
		// Only the children are searched here, depth-first in list order; the first hit wins, and
		// a node without children yields null.
		for (BaseContentDef child : this.childDefs) {
			XMLElementDef def = child.lookupElementById(id);
			if (def != null) return def;
		}
		return null;
	}

	/**
	 *	Search directly nested children.
	 */
	@Override
	public XMLElementDef lookupChildDef(QName elementname) {
		for (BaseContentDef child : this.childDefs) {
			if (child instanceof XMLElementDef) {
				XMLElementDef childNode = (XMLElementDef)child;
				if (childNode.getName().equals(elementname)) return childNode;
			}
		}
		return null;
	}

	/**
	 * Collects direct children that are simple XMLElementDefs; multiple ones are included only
	 * when allowMultipleElements is true.
	 */
	public List<XMLElementDef> getAttributeElements(boolean allowMultipleElements) {
		ArrayList<XMLElementDef> attributeElements = new ArrayList<XMLElementDef>(20);
		for (ContentDef content : childDefs) {
			if (content instanceof XMLElementDef) {
				XMLElementDef elementTypeDef = (XMLElementDef)content;
				if (elementTypeDef.isSimple()) {
					if (allowMultipleElements || !elementTypeDef.isMultiple()) attributeElements.add(elementTypeDef);
				}
			}
		}
		return attributeElements;
	}

	/**
	 * True when at least one direct child is a simple, non-multiple XMLElementDef, the same case
	 * in which getAttributeElements(false) is non-empty.
	 */
	public boolean hasAttributeElements() {
		for (ContentDef content : childDefs) {
			if (content instanceof XMLElementDef) {
				XMLElementDef elementTypeDef = (XMLElementDef)content;
				if (elementTypeDef.isSimple() && ! elementTypeDef.isMultiple()) return true;
			}
		}
		return false;
	}

	/**
	 * Allows at most one attribute, and a MODE attribute, if present, must have STRING value type.
	 * Each simple child must be single, and each complex child must carry a tablename annotation
	 * and pass this check recursively. The result is true only if some simple child carries a
	 * columnname annotation: one simple child annotated columnname and no attributes gives true,
	 * while the same node without that annotation gives false.
	 */
	public boolean isBoType() {	
		if (getXMLAttributeCount() > 1) return false;
		XMLAttributeDef modeAttr = lookupXMLAttributeDef(new QName("MODE"));
		if (modeAttr != null && modeAttr.getValueType() != SimpleTypes.STRING) return false;

		boolean foundColumns = false;
		for (ContentDef content : childDefs) {
			if (content instanceof XMLElementDef) {
				XMLElementDef elementTypeDef = (XMLElementDef)content;
				if (elementTypeDef.isSimple()) {
					if (elementTypeDef.isMultiple()) return false;
					if (elementTypeDef.hasOrchestraAnnotation("columnname")) foundColumns = true;
				}
				else if (!elementTypeDef.hasOrchestraAnnotation("tablename")) return false;
				else if (!elementTypeDef.isBoType()) return false;
			}
		}
		return foundColumns;
	}

	/**
	 * Returns true as soon as any child is complex or multiple; every child is cast to
	 * XMLElementDef.
	 */
	public boolean hasComplexChildren() {
		for (ContentDef content : childDefs) {
			XMLElementDef elementTypeDef = (XMLElementDef)content;
			if (elementTypeDef.isSimple() && ! elementTypeDef.isMultiple()) continue;
			return true;
		}
		return false;
	}

	@Override
	public int getChildDefCount() {
		return childDefs.size();
	}

	@Override
	public List<BaseContentDef> getChildDefs() {
		return childDefs;
	}

	/**
	 * The parent link is cleared only when the child was actually in the list.
	 */
	public void removeChild(XMLElementDef child) {
		if (childDefs.remove(child)) child.parent = null;
	}

	/**
	 * Edges to the node and to anything it contains are removed from the whole top-level structure
	 * before the node is detached, so no edge is left pointing at it. Any node that is not an
	 * XMLAttributeDef is handled as an XMLElementDef child, and the result is always true.
	 */
	@Override
	public boolean removeNode(NodeInterface nodeModel) {
		StructuredElementInterface graphModel = getTopLevelStructure();
		graphModel.removeContainedRelatedEdges(nodeModel, true);
		if (nodeModel instanceof XMLAttributeDef) {
			removeAttribute((XMLAttributeDef)nodeModel);
		}
		else {
			XMLElementDef childDef = (XMLElementDef)nodeModel;
			removeChild(childDef);			
		}
		nodeModel.setStructParent(null);
		logChange(ChangeState.NODE_REMOVED, nodeModel);
		return true;
	}

	/**
	 * Accepts the edge only when this node is its source and the target is non-null and contained
	 * in this structure; otherwise nothing changes and false is returned.
	 */
	@Override
	public boolean addEdge(EdgeInterface newEdgeModel, NodeInterface sourceModel, NodeInterface targetModel) {
		if (sourceModel != this) return false;
		if (targetModel == null || !contains(targetModel)) return false;
		
		newEdgeModel.setSource(sourceModel);
		newEdgeModel.setTarget(targetModel);
		edges.add(newEdgeModel);
		logChange(ChangeState.EDGE_CREATED, (GraphElementInterface)newEdgeModel);
		return true;
	}

	public final List<EdgeInterface> getEdges() {
		return edges;
	}

	/**
	 * Remove all edges of this structure and its children that have the given node as source or target.
	 * @param relatedNodeModel the node whose edges are removed.
	 * @param considerChildren when true, also remove edges to and from nodes contained in the given node.
	 */
	@Override
	public void removeContainedRelatedEdges(NodeInterface relatedNodeModel, boolean considerChildren) {
		// Children are cleaned first, depth-first, then this node's own edges; with
		// considerChildren an edge matches by containment in the related node, otherwise by
		// identity with it.
		for (BaseContentDef childDef : childDefs) {
			childDef.removeContainedRelatedEdges(relatedNodeModel, considerChildren);
		}
		// Matches are collected first and removed afterwards, because removing from edges while
		// iterating over it would raise ConcurrentModificationException.
		ArrayList<EdgeInterface> toRemove = new ArrayList<EdgeInterface>(20);
		for (EdgeInterface edgeModel : edges) {
			if (considerChildren) {
				if (relatedNodeModel.contains(edgeModel.getSource()) || relatedNodeModel.contains(edgeModel.getTarget())) {
					toRemove.add(edgeModel);
				}
			}
			else if (relatedNodeModel == edgeModel.getSource() || relatedNodeModel == edgeModel.getTarget()) {
				toRemove.add(edgeModel);
			}
		}
		for (EdgeInterface edgeModel : toRemove) {
			removeEdge(edgeModel);
		}
		notifyViews();
	}

	@Override
	public boolean removeEdge(EdgeInterface edgeModel) {
		// EDGE_REMOVED is logged only when the edge was actually present.
		if (edges.remove(edgeModel)) {
			logChange(ChangeState.EDGE_REMOVED, (GraphElementInterface)edgeModel);
			return true;
		}
		return false;
	}

	/**
	 * Search the children for the given content definition and return
	 * the node expression that points to it, relative to the parent of the context.
	 * @param def the content node to be searched for.
	 * @param contextExpr the context, expression selecting the context object relative to some root.
	 * @return the node expression selecting the given definition or null if not found.
	 */
	public AbstractNodeExpression searchOther(ContentDef def, AbstractNodeExpression contextExpr) {
		// Every child search starts from a parent step over the context, and the first child that
		// returns a non-null expression wins.
		ParentNodeExpression parentExpr = new ParentNodeExpression(contextExpr, null);
		for (BaseContentDef child : childDefs) {
			AbstractNodeExpression result = child.searchInChild(def, parentExpr);
			if (result != null) return result;
		}
		return null;
	}

	/**
	 * Try to find a node expression selecting the match for the given definition relative to the parent element.
	 * Returns null here.
	 */
	public AbstractNodeExpression searchInParent(ContentDef def, AbstractNodeExpression contextExpr) {
		return null;
	}

	/**
	 * In this class buildChildNodeExpr and searchInChild return null, so search and searchOther
	 * find nothing as long as these are not overridden.
	 */
	public ChildNodeExpression buildChildNodeExpr(ContentDef ancestor) {
		return null;
	}

	public ChildNodeExpression searchInChild(ContentDef def, AbstractNodeExpression contextExpr) {
		return null;
	}

	/**
	 * Search for the given element type definition in the tree and return
	 * a corresponding node expression, if it was found. 
	 * @param def
	 * @return not null when the type definition was found.
	 */
	public AbstractNodeExpression search(ContentDef def) {
		// Children are tried in list order with no context expression; the first non-null result
		// is returned, or null if none matches.
		AbstractNodeExpression result = null;
		for (BaseContentDef child : childDefs) {
			result = child.searchInChild(def, null);
			if (result != null) break;
		}
		return result;
	}

	/**
	 * Build a path expression relative to this element and wrap it
	 * in an internal path expression.
	 * @param sourceAttrDef the simple content (attribute).
	 * @return the internal path expression.
	 */
	public final InternalPathExpression buildInternalPathExpression(AttributeDef sourceAttrDef) {
		PathExpression pathExpr = buildPathExpression(sourceAttrDef);
		return new InternalPathExpression(pathExpr);
	}

	/**
	 * A multiple XMLElementDef is selected as a whole: a child step when this node owns it,
	 * otherwise the expression found by search, wrapped in a SelfPathExpression. Any other
	 * definition is reached through its owner, with a self step when this node owns it and
	 * otherwise search(owner), and the definition then builds the final expression from that node
	 * expression. Null results when the owner or element cannot be located from here.
	 */
	public PathExpression buildPathExpression(AttributeDef sourceAttrDef) {
		ContentDef attrOwner = sourceAttrDef.getOwner();
		AbstractNodeExpression nodeExpr = null;
		if (sourceAttrDef instanceof XMLElementDef) {
			XMLElementDef sourceElementDef = (XMLElementDef)sourceAttrDef;
			if (sourceElementDef.isMultiple()) {
				if (this == attrOwner) {
					nodeExpr = new ChildNodeExpression(null, sourceElementDef);
				}
				else {
					nodeExpr = this.search(sourceElementDef);
				}
				if (nodeExpr == null) return null;
				return new SelfPathExpression(sourceElementDef, nodeExpr);				
			}
		}
		if (this == attrOwner) {
			nodeExpr = new SelfNodeExpression(null);
		}
		else {
			nodeExpr = this.search(attrOwner);
		}
		if (nodeExpr != null) {
			return sourceAttrDef.getExpression(nodeExpr);
		}
		return null;
	}

	/**
	 * Traverse the child definitions recursively with the given visitor.
	 * 
	 * @param handler visitor to be called with the elements.
	 * @return false, if the traversal was terminated.
	 * @throws EpiBaseException 
	 */
	public boolean traverseTree(ContentVisitor handler) throws EpiBaseException {
		// Only children are visited here; the walk stops at the first child that returns false and
		// passes false upward.
		for (BaseContentDef child : childDefs) {
			if (!child.traverseTree(handler)) return false;
		}
		return true;
	}

	/**
	 * Change the ids of the attribute definitions and of all children.
	 * @param idGenerator the id generator used to generate a new id.
	 * @param prefix the prefix for the new ids.
	 */
	public void resetIds(IdGenerator idGenerator, String prefix) {
		// Attribute ids get the prefix plus 'a', so prefix "e" gives "ea", while children receive
		// the unchanged prefix; this node's own id is not changed in this method.
		for (XMLAttributeDef attr : getXMLAttributeDefs()) {
			attr.changeId(idGenerator, prefix + 'a');
		}
		for (BaseContentDef child : childDefs) {
			child.resetIds(idGenerator, prefix);
		}
	}

	public ArrayList<XMLElementDef> getAllNodeDefs() {
		// Gathers every element in the subtree that is complex or multiple, in traversal order;
		// the visitor always continues. If traverseTree throws EpiBaseException, the elements
		// collected so far are returned.
		final ArrayList<XMLElementDef> result = new ArrayList<XMLElementDef>(30);
		try {
			traverseTree(new ContentVisitor() {

				@Override
				public boolean visit(XMLElementDef elementTypeDef) {
					if (!elementTypeDef.isSimple() || elementTypeDef.isMultiple()) result.add(elementTypeDef);
					return true;
				}
			});
		}
		catch (EpiBaseException e) {
		}
		return result;
	}

	public boolean hasXMLAttributeDefs() {
		return !xmlAttributeDefs.isEmpty();
	}

	@Override
	public int getXMLAttributeCount() {
		return xmlAttributeDefs.size();
	}

	@Override
	public Collection<XMLAttributeDef> getXMLAttributeDefs() {
		return xmlAttributeDefs.values();
	}

	/**
	 * Detaches all attributes at once by installing a new empty map; the returned collection is a
	 * view of the old map and does not see later additions. Owners and structure parents of the
	 * detached attributes are left as they are.
	 */
	public Collection<XMLAttributeDef> removeXMLAttributeDefs() {
		Collection<XMLAttributeDef> result = xmlAttributeDefs.values();
		xmlAttributeDefs = new LinkedHashMap<QName, XMLAttributeDef>();
		return result;
	}

	@Override
	public XMLAttributeDef lookupXMLAttributeDef(QName attrName) {
		return xmlAttributeDefs.get(attrName);
	}

	/**
	 * Removal goes by name, so whatever definition is stored under attr's name is removed.
	 */
	public void removeAttribute(XMLAttributeDef attr) {
		if (xmlAttributeDefs.isEmpty()) return;
		QName attrName = attr.getName();
		xmlAttributeDefs.remove(attrName);
	}

	/**
	 * The default text is converted with the base type of typeDef, so typeDef must be non-null
	 * whenever defaultRepr is given. Returns null when an attribute of that name already exists.
	 */
	public XMLAttributeDef addAttribute(QName name, String id, SimpleTypeDefInterface typeDef, boolean isOptional, String defaultRepr, boolean fixed) {
		Object defaultValue = defaultRepr == null ? null : typeDef.getBaseType().cast(defaultRepr);
		XMLAttributeDef attributeDef = new XMLAttributeDef(this, name, id, typeDef, isOptional, defaultValue, fixed);
		if (addAttribute(attributeDef)) {
			return attributeDef;
		}
		return null;
	}

	/**
	 * A duplicate name is rejected without changing the map; on success the attribute's owner and
	 * structure parent are set to this node. No change is logged here.
	 */
	final boolean addAttribute(XMLAttributeDef newAttr) {
		QName attrName = newAttr.getName();
		if (xmlAttributeDefs.containsKey(attrName)) return false;
		xmlAttributeDefs.put(attrName, newAttr);
		newAttr.setOwner(this);
		newAttr.setStructParent(this);
		return true;
	}

	/**
	 * Change the key by which the attribute definition is stored.
	 * @param oldName the old name
	 * @param newName the new name.
	 * @return true if found and renamed.
	 */
	final boolean renameAttribute(QName oldName, QName newName) {
		// Only the map key changes. Re-inserting moves the entry to the end of the iteration
		// order, and an entry already stored under newName is replaced.
		XMLAttributeDef attr = xmlAttributeDefs.remove(oldName);
		if (attr == null) return false;
		xmlAttributeDefs.put(newName, attr);
		return true;
	}

	/**
	 * A position from 0 to size-1 inserts before the element now at that index and records it as
	 * next; any other position, such as -1, appends with next null, so with three children pos 1
	 * puts the child at index 1 and next is the former second child. After linking, the creation
	 * is logged, the child is added as an edge, which addEdge accepts only for a contained target,
	 * and then its subtree is replayed through logSubStructure.
	 */
	public void addChild(XMLElementDef child, int pos) {
		BaseContentDef next = null;
		if (pos >= 0 && pos < childDefs.size()) {
			next = childDefs.get(pos);
			childDefs.add(pos, child);			
		}
		else {
			childDefs.add(child);
		}
		child.parent = this;
		child.setStructParent(this);
		logChange(ChangeState.NODE_CREATED, child, next);
		notifyViews();
		// The child itself serves as the tree edge from this node to it.
		TreeNodeRelationshipInterface edgeModel = child;
		addEdge((EdgeInterface)edgeModel, this, child);
		child.logSubStructure();		
	}

	/**
	 * An element goes before next when next is one of this node's children and is appended
	 * otherwise; an attribute is added only under a new name and is logged with the mouse point.
	 * Other kinds of node return false.
	 */
	@Override
	public boolean addNode(NodeInterface newNode, Point2D mousePoint, NodeInterface next) {
		if (newNode instanceof XMLElementDef) {
			XMLElementDef child = (XMLElementDef)newNode;
			int nextIdx = -1;
			if (next instanceof BaseContentDef) {
				nextIdx = childDefs.indexOf(next);
			}
			addChild(child, nextIdx);
			return true;
		}
		if (newNode instanceof XMLAttributeDef) {
			XMLAttributeDef newAttr = (XMLAttributeDef)newNode;
			if (!addAttribute(newAttr)) return false;
			logChange(ChangeState.NODE_CREATED, newNode, mousePoint);
			return true;
		}
		return false;
	}

	/**
	 * Simple means no attributes and no child definitions, whatever the content type.
	 */
	public boolean isSimple() {
		return xmlAttributeDefs.isEmpty() && childDefs.isEmpty();
	}

	/**
	 * Returns the largest numeric id among this node, its attributes and its whole subtree,
	 * starting from maxId; maxId 5 with ids "e7" and "a3" gives 7.
	 */
	public int searchMaxId(int maxId) {
		int result = Math.max(maxId, parseId(this.getId()));
		for (XMLAttributeDef attr : this.xmlAttributeDefs.values()) {
			result = Math.max(result, parseId(attr.getId()));
		}
		for (BaseContentDef child : this.childDefs) {
			result = child.searchMaxId(result);
		}
		return result;
	}

	/**
	 * Skips the first character and any non-digits after it, then parses the rest, so "e12" gives
	 * 12 and null gives 0. The rest must be a plain integer: an id with no digit after its first
	 * character, or with trailing non-digits, makes Integer.parseInt throw NumberFormatException.
	 */
	protected int parseId(String attrId) {
		if (attrId == null) return 0;
		int len = attrId.length();
		int idx = 1;
		while (idx < len && !Character.isDigit(attrId.charAt(idx))) idx++;
		String idStr = attrId.substring(idx);
		return Integer.parseInt(idStr);
	}

}
