/*
 * Root-level mapping. It holds the mapping name, the source and target root definitions, the
 * namespace context, the variable definitions and the NodeMappings collection. init fills all of
 * these and must run before the other methods. Queries such as uses, getReferencingMappings and
 * getAllExpressions run over every node mapping in turn. A variable named "MSG" is treated as the
 * message variable and is left out of the mapping parameters.
 */
package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.expr.InternalPathExpression;
import emds.mapping.expr.PathExpression;
import emds.mapping.expr.VisibleExpression;
import emds.mapping.script.Script;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.ngraph.ChangeState;
import emds.ngraph.model.decl.NodeInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Basisklasse fuer das Mapping; Grundlage fuer das Mapping auf allen Ebenen.
 * <p>
 * Erwartet die komplexen Quell- und Zieldef als Eingangsgroessen
 */
public abstract class BaseMapping extends AbstractNodeMapping {
	protected String mappingName;
	protected RootElementDef sourceType;
	protected RootElementDef targetType;

	protected BasicNamespaceContext namespaces;
	protected NodeMappings nodeMappings;

	/** Keine Transaktion */
	public static final int TRANSACTION_MODE_OFF = 0;
	/** Ueber alle Root-Elemente wird eine Transaktion gebildet */
	public static final int TRANSACTION_MODE_ROOT_MAPPING = 1;
	/** Ueber alle aufgrufenen NODE-Mappings wird eine Transaktion gebildet */
	public static final int TRANSACTION_MODE_NODE_MAPPING = 2;

	/**
	 * Holds one of the TRANSACTION_MODE constants by convention, but the setter accepts any int.
	 */
	private int transactionMode;
	/** Bestimmt ob explizite xsi:type-Attribute verwendet werden */
	private boolean xsiSupport;

	/**
	 * Stored as passed to init, not copied, so addVarDef changes the caller's list as well.
	 */
	protected List<emds.util.type.Parameter> varDefs;
	/**
	 * The first variable named "MSG", or null if there is none.
	 */
	protected emds.util.type.Parameter msgVar;

	protected BaseMapping() {
		// Every root mapping gets the same fixed id.
		setId("rootmapping"); //$NON-NLS-1$
	}

	@Override
	public void removeContainedRelatedEdges(NodeInterface nodeModel, boolean considerChildren) {
		super.removeContainedRelatedEdges(nodeModel, considerChildren);
		// After the base removal, the same removal is forwarded to every node mapping.
		for (NodeMapping nodeMapping : nodeMappings.getNodeMappings()) {
			nodeMapping.removeContainedRelatedEdges(nodeModel, considerChildren);
		}
	}

	public int getTransactionMode() {
		return transactionMode;
	}

	public void setTransactionMode(int transactionMode) {
		this.transactionMode = transactionMode;
	}

	public boolean isXsiSupport() {
		return xsiSupport;
	}

	public void setXsiSupport(boolean xsiSupport) {
		this.xsiSupport = xsiSupport;
	}

	/**
	 * The root's expressions and value mappings are logged first. Then each node mapping is logged
	 * as created, views are notified, and its own expressions and value mappings follow.
	 */
	public void logMappings(Map<NodeInterface, LocationInfo> exprPositions, boolean isLocal) {
		logExpressions(exprPositions, isLocal);
		logValueMappings();
		notifyViews();
		for (NodeMapping nodeMapping : this.nodeMappings.getNodeMappings()) {
			this.logChange(ChangeState.NODE_CREATED, nodeMapping);
			notifyViews();
			nodeMapping.logExpressions(exprPositions, isLocal);
			nodeMapping.logValueMappings();
		}
	}

	/**
	 * Initialisiert die Instanz anhand der uebergebenen Objekte.
	 * 
	 * @param mappingName
	 *            Name des Mappings.
	 * @param namespaceContext
	 *            Namespacecontext des Mappings.
	 * @param sourceRoot
	 *            Wurzelknoten des Quellelements
	 * @param targetRoot
	 *            Wurzelknoten des Zielelements
	 * @param varDefs
	 *            Variablendefinitionen
	 * @param expressions
	 *            Knoten- oder Parametereintrittspunktzuordnungen
	 * @param beforeScript
	 *            Vor- Ausfuehrungsskript
	 * @param invocations
	 *            Erzeugungsvorgaenge des Mappings (Headerelemente)
	 * @param valueMappings
	 *            Wertzuordnungen des Root-Elements
	 * @param nodeMappings
	 *            Eintrittspunkte
	 */
	public final void init(String mappingName, BasicNamespaceContext namespaceContext, RootElementDef sourceRoot, RootElementDef targetRoot,
						   List<emds.util.type.Parameter> varDefs, List<VisibleExpression> expressions, Script beforeScript, List<Invocation> invocations,
						   List<ValueMapping> valueMappings, NodeMappings nodeMappings) throws EpiBaseException {

		this.mappingName = mappingName;
		this.namespaces = namespaceContext;
		this.sourceType = sourceRoot;
		this.targetType = targetRoot;
		this.nodeMappings = nodeMappings;
		// The back reference lets the node mappings reach this root.
		this.nodeMappings.setRootMapping(this);
		this.expressions = expressions;
		this.beforeScript = beforeScript;
		this.invocations = invocations;
		this.valueMappings = valueMappings;

		this.varDefs = varDefs;
		// varDefs must not be null. The search stops at the first "MSG" entry, so a later
		// duplicate is never chosen.
		for (emds.util.type.Parameter var : varDefs) {
			if ("MSG".equals(var.getName())) { //$NON-NLS-1$
				msgVar = var;
				break;
			}
		}
	}

	public NodeMappings getNodeMappings() {
		return nodeMappings;
	}

	public String getMappingName() {
		return mappingName;
	}

	public void setMappingName(String name) {
		mappingName = name;
	}

	@Override
	public RootElementDef getSource() {
		return sourceType;
	}

	@Override
	public RootElementDef getTarget() {
		return targetType;
	}

	@Override
	public void setSource(NodeInterface model) {
		throw new UnsupportedOperationException("not yet implemented"); //$NON-NLS-1$
	}

	@Override
	public void setTarget(NodeInterface model) {
		throw new UnsupportedOperationException("not yet implemented"); //$NON-NLS-1$
	}

	/** always false */
	public boolean hasFilter() {
		return false;
	}

	@Override
	public InternalPathExpression buildPathExpression(AttributeDef sourcDef) {
		// Returns null when the source root cannot build a path for the attribute; otherwise the
		// path is wrapped as an internal expression.
		PathExpression path = sourceType.buildPathExpression(sourcDef);
		if (path != null) {
			return new InternalPathExpression(path);
		}
		return null;
	}

	/** Kontext mit Namespace-Informationen. */
	public BasicNamespaceContext getNamespaceContext() { 
		return namespaces;
	}

	public boolean isMessageVar(emds.util.type.Parameter var) { 
		// Compares by identity with the remembered message variable, not by name.
		return var == msgVar;
	}

	public List<emds.util.type.Parameter> getVarDefs() { 
		return varDefs;
	}

	public List<emds.util.type.Parameter> getMappingParameters() {
		// A new list is built on each call, keeping the declared order; every entry named "MSG" is
		// excluded, duplicates included.
		List<emds.util.type.Parameter> mappingParameters = new ArrayList<>(4);
		for (emds.util.type.Parameter par : varDefs) {
			if (!"MSG".equals(par.getName())) { //$NON-NLS-1$
				mappingParameters.add(par);
			}
		}
		return mappingParameters;
	}

	/**
	 * Liefert die Knoten, die die uebergebene Definition referenzieren.
	 *
	 * @param def
	 *            Definition.
	 * @return Referenzierende Knoten-Mappings.
	 */
	public List<NodeMapping> getReferencingMappings(XMLElementDef def) {
		List<NodeMapping> result = new ArrayList<>();
		for (NodeMapping nodeMapping : this.nodeMappings.getNodeMappings()) {
			boolean use = false;
			XMLElementDef d = nodeMapping.getSource();
			// A node mapping counts when its source or its target is the definition itself or a
			// descendant of it; both ends are checked.
			if ((d == def) || d.isDescendantOf(def)) {
				use = true;
			}
			d = nodeMapping.getTarget();
			if ((d == def) || d.isDescendantOf(def)) {
				use = true;
			}
			if (use) {
				result.add(nodeMapping);
			}
		}
		return result;
	}

	/**
	 * Liefert true, wenn das Mapping die uebergebene Definition verwendet.
	 *
	 * @param def
	 *            Definition.
	 */
	public boolean uses(XMLElementDef def) {
		for (NodeMapping nodeMapping : this.nodeMappings.getNodeMappings()) {
			XMLElementDef d = nodeMapping.getSource();
			// Same test as getReferencingMappings, but it returns at the first matching node
			// mapping.
			if ((d == def) || d.isDescendantOf(def)) {
				return true;
			}
			d = nodeMapping.getTarget();
			if ((d == def) || d.isDescendantOf(def)) {
				return true;
			}
		}
		return false;
	}

	public Collection<VisibleExpression> getAllExpressions() {
		LinkedList<VisibleExpression> result = new LinkedList<VisibleExpression>();
		// The root's expressions come first, then each node mapping's in order; the result is a
		// fresh list, so editing it leaves the mapping unchanged.
		result.addAll(expressions);
		for (NodeMapping nodeMapping : this.nodeMappings.getNodeMappings()) {
			result.addAll(nodeMapping.getExpressions());
		}
		return result;
	}

	void addVarDef(emds.util.type.Parameter var) {
		// Appends to the list given to init; varDefs must already be set.
		varDefs.add(var);
	}

}
