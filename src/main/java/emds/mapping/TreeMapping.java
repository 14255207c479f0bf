/*
 * Holds an editable mapping from a source element tree to a target element tree and turns it into
 * runnable form. Besides the inherited variables, expressions, invocations and node mappings, it
 * keeps user-written functions keyed by ids such as "f1" and proxies for called elements. compile
 * feeds the variable definitions and all functions to a ContextBuilder to get a generated
 * MappingContext class; newContext instantiates that class, and getExecutable hands the model to
 * an ExecutableMapping and binds each function and variable reference to the generated class.
 * Editing helpers check and apply variable changes and place new node mappings, and writeModel
 * serializes the model.
 */
package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.mapping.expr.Expression;
import emds.mapping.expr.MappingContext;
import emds.mapping.expr.VariableReference;
import emds.mapping.expr.VisibleExpression;
import emds.mapping.script.ScriptParser;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.ValueDef;
import emds.mapping.type.XMLElementDef;
import emds.ngraph.ChangeState;
import emds.util.type.BaseType;
import emds.util.type.SimpleType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class TreeMapping extends BaseMapping {
	private static Logger logger = Logger.getLogger("emds.mapping.graph");
	/**
	 * Highest numeric part of any function id created or registered; the next created function
	 * gets this plus one.
	 */
	private int maxFunctionId = 0;
	/**
	 * Function id to definition; the ids also serve as method names looked up in the generated
	 * context class by getExecutable.
	 */
	private Map<String, FunctionDefinition> javaMethods;
	private ClassLoader classLoader;
	/**
	 * Set by compile and reused afterwards; while null, newContext and getExecutable compile
	 * first.
	 */
	private Class<MappingContext> newContextClass;
	/**
	 * Proxies found or created by getCallableElement, one per distinct reference.
	 */
	private List<CallableElementProxy> callableElements = new ArrayList<>();
	
	/**
	 * Sets up only the function map and class loader, not the mapping structure that the other
	 * constructor builds through init.
	 */
	public TreeMapping(ClassLoader classLoader) {
		javaMethods = new HashMap<>();
		this.classLoader = classLoader;
	}
	
	public void setCallableElements(Collection<CallableElementProxy> callableElements) {
		// Copies the given collection, so later changes to the caller's collection do not affect
		// this mapping.
		this.callableElements = new ArrayList<>();
		this.callableElements.addAll(callableElements);
	}
	
	/**
	 * Create a new mapping.
	 */
	public TreeMapping(String mappingName, ClassLoader archiveClassLoader, RootElementDef sourceType, RootElementDef targetType) throws EpiBaseException {
		// Starts an empty mapping: the src prefix and the default namespace are bound to the same
		// URI, variable definitions, expressions, invocations and value mappings start empty, and
		// there is no before-script.
		BasicNamespaceContext namespaces = new BasicNamespaceContext();
		String namespace = "http://www.emds-ag.de/namespace/";
		namespaces.put("src",  namespace);
		namespaces.setDefaultNamespace(namespace);
		init(mappingName, 
				namespaces, 
				sourceType, 
				targetType, 
				new LinkedList<>(), 
				new ArrayList<>(), 
				null, 
				new LinkedList<>(), 
				new LinkedList<>(), 
				new NodeMappings());
		javaMethods = new HashMap<>();
		classLoader = archiveClassLoader;		
	}

	public boolean isReferenced(emds.util.type.Parameter var) {
		// The source message variable counts as referenced even when no expression names it;
		// otherwise any VariableReference among all expressions that references the variable is
		// enough.
		if (var == msgVar)
			return true;
		for (VisibleExpression expr : getAllExpressions()) {
			if (expr instanceof VariableReference) {
				VariableReference ref = (VariableReference) expr;
				if (ref.references(var))
					return true;
			}
		}
		return false;
	}
	
	public CallableElementProxy getCallableElement(Reference<? extends ScenarioElement> elementRef) throws EpiBaseException {
		for (CallableElementProxy callable : callableElements) {
			// Compares with equals, so a second call with an equal reference returns the same
			// proxy instead of creating another.
			if (elementRef.equals(callable.getCallableElementRef())) {
				return callable;
			}
		}
		// A new proxy is initialized before it is stored, so if init throws, the list is left
		// unchanged.
		CallableElementProxy callable = new CallableElementProxy(elementRef);
		callable.init();
		callableElements.add(callable);
		return callable;
	}
	
	public Collection<Reference<?>> getCalledReferences() {
		List<Reference<?>> references = new ArrayList<>(callableElements.size());
		for (CallableElementProxy callable : callableElements) {
			// Proxies whose isReferenced is false stay stored but are not returned.
			if (callable.isReferenced())
				references.add(callable.getCallableElementRef());
		}
		return references;
	}
	
	public boolean checkNewVarType(emds.util.type.Parameter var, BaseType newType) {
		// First check: wherever the variable is passed as an invocation argument, the new type
		// must be a subtype of that parameter's value type.
		for (Invocation invocation : invocations) {
			for (Assignment assignment : invocation.getArgumentAssignments()) {
				Expression argExpr = assignment.getSourceExpression();
				if (argExpr instanceof VariableReference) {
					VariableReference varRef = (VariableReference) argExpr;
					if (varRef.references(var)) {
						ValueDef targetDef = assignment.getTarget();
						if (!newType.isSubtype(targetDef.getValueType()))
							return false;
					}
				}
			}
		}
		// Same check for every argument assignment of the mapping's expressions.
		for (VisibleExpression expr : getAllExpressions()) {
			for (Assignment assignment : expr.getArgumentAssignments()) {
				Expression argExpr = assignment.getSourceExpression();
				if (argExpr instanceof VariableReference) {
					VariableReference varRef = (VariableReference) argExpr;
					if (varRef.references(var)) {
						ValueDef targetDef = assignment.getTarget();
						if (!newType.isSubtype(targetDef.getValueType()))
							return false;
					}
				}
				// Reverse direction: if the expression itself references the variable, each value
				// assigned through it must be a subtype of the new type; this runs inside the
				// assignment loop, so a reference with no argument assignments adds no condition.
				if (expr instanceof VariableReference) {
					VariableReference varRef = (VariableReference) expr;
					if (varRef.references(var)) {
						if (!argExpr.getType().isSubtype(newType))
							return false;
					}
				}
			}
		}
		return true;
	}
	
	public void changeVariable(emds.util.type.Parameter var, String newName, BaseType newType) {
		String varName = var.getName();
		// Types are compared by identity, so an equal but distinct type instance counts as
		// changed.
		boolean nameChanged = !newName.equals(varName);
		BaseType varType = var.getType();
		boolean typeChanged = newType != varType;
		if (nameChanged)
			var.setName(newName);
		// setType also runs when only the name changed, setting the type again to newType.
		if (nameChanged || typeChanged) {
			var.setType(newType);
		}
	}
	
	/**
	 * Inserts at a row chosen by the caller, without the change log and view notification that
	 * newNodeMapping performs.
	 */
	NodeMapping addNodeMapping(int insertIndex, XMLElementDef sourceNodeType, XMLElementDef targetNodeType) {
		BasicNamespaceContext sourceNamespaces = sourceType.getNamespaceContext();
		NodeMapping newMapping = new NodeMapping(sourceNodeType, sourceNamespaces, targetNodeType);
		nodeMappings.add(insertIndex, newMapping);
		return newMapping;
	}
	
	public NodeMapping newNodeMapping(AbstractNodeMapping current, XMLElementDef sourceNodeType, XMLElementDef targetNodeType) {
		BasicNamespaceContext sourceNamespaces = sourceType.getNamespaceContext();
		NodeMapping newMapping = new NodeMapping(sourceNodeType, sourceNamespaces, targetNodeType);
		
		// we try to find the correct insert position automatically
		List<XMLElementDef> nodeDefs = targetType.getAllNodeDefs();
		// Only logged; the insert position below is found by scanning the existing rows.
		int targetIndex = nodeDefs.indexOf(targetNodeType);
		logger.log(Level.FINE, "target index = {0}", Integer.valueOf(targetIndex));
		// With no parent the scan starts at row 1; a parent that is not in the list gives indexOf
		// -1, so the scan starts at row 0.
		int parentIndex = 0;
		if (current != null)
			parentIndex = nodeMappings.indexOf(current);
		int mappingCount = nodeMappings.getRowCount();
		int insertIndex = mappingCount;
		// Rows whose target encloses the new target are skipped as part of the parent's subtree.
		// The new row goes before the first other row that either maps the same target from a
		// source nested inside the new source, or targets a node that comes after the new target;
		// otherwise it is appended. E.g. with rows 0 to 3 and the parent at 1, if row 2 targets an
		// ancestor and row 3 a later node, insertIndex is 3; if no row qualifies it is 4.
		for (int idx = parentIndex + 1; idx < mappingCount; idx++) {
			current = nodeMappings.get(idx);
			XMLElementDef currentTarget = current.getTarget();
			if (!targetNodeType.isDescendantOf(currentTarget)) {
				if (currentTarget == targetNodeType) {
					XMLElementDef currentSource = current.getSource();
					if (currentSource.isDescendantOf(sourceNodeType)) {
						insertIndex = idx;
						break;
					}
				} else if (currentTarget.isAfter(targetNodeType)) {
					insertIndex = idx;
					break;
				}
			}
		}
		logger.log(Level.FINE, "insert index = {0}", Integer.valueOf(insertIndex));
		nodeMappings.add(insertIndex, newMapping);
		// Records the new node through logChange, then tells the views to refresh.
		logChange(ChangeState.NODE_CREATED, newMapping);
		notifyViews();
		return newMapping;
	}

	/**
	 * Keeps maxFunctionId at or above every registered id. Index 0 is skipped as a prefix, then
	 * any further non-digits, and the rest must parse as an int, e.g. "f12" gives 12; an id with
	 * no digits leaves an empty string and Integer.parseInt throws NumberFormatException.
	 */
	private void parseId(String funcId) {
		int len = funcId.length();
		int idx = 1;
		while ((idx < len) && !Character.isDigit(funcId.charAt(idx))) {
			idx++;
		}
		String idStr = funcId.substring(idx);
		int id = Integer.parseInt(idStr);
		maxFunctionId = Math.max(maxFunctionId, id);
	}
	
	public FunctionDefinition createAnonymousFunctionDefinition() {
		// Pre-increments, so with maxFunctionId 3 this creates id "f4" and leaves the counter at
		// 4.
		String functionId = MessageFormat.format("f{0,number,integer}", Integer.valueOf(++maxFunctionId));
		FunctionDefinition result = new FunctionDefinition(classLoader, functionId);
		javaMethods.put(functionId, result);
		result.mapping = this;
		return result;
	}
	
	public FunctionDefinition createFunctionDefinition(SimpleType resultType, boolean nullable, String externalName, String description, String author) {
		// Unlike the anonymous variant, this also records result type, nullability, external name,
		// description, author and the current date string.
		String credat = FunctionDefinition.getCurrentDateString();
		String functionId = MessageFormat.format("f{0,number,integer}", Integer.valueOf(++maxFunctionId));
		FunctionDefinition result = new FunctionDefinition(classLoader, functionId, resultType, nullable, externalName, description, author, credat);
		javaMethods.put(functionId, result);
		result.mapping = this;
		return result;
	}
	
	public void registerFunction(FunctionDefinition def) {
		String functionId = def.getId();
		// An id already present is ignored entirely, so the first definition registered under it
		// stays and the new one's mapping field is not set.
		if (javaMethods.containsKey(functionId))
			return;
		// Raises the counter before storing, e.g. registering "f7" while the counter is 3 raises
		// it to 7, so the next created function is "f8".
		parseId(functionId);
		javaMethods.put(functionId, def);
		def.mapping = this;
	}
	
	public AbstractFunction lookupFunction(String functionId) {
		return javaMethods.get(functionId);
	}

	public void removeFunctionDefinition(FunctionDefinition def) {
		String functionId = def.getId();
		// Removing does not lower maxFunctionId, so the create methods do not reuse the freed id.
		javaMethods.remove(functionId);
	}
	
	
	FunctionDefinition getMethodOf(int lineNr) {
		// Returns the last definition, in HashMap iteration order, whose linenr is below lineNr;
		// that order does not follow linenr, so with several candidates the result depends on it.
		// Returns null when none starts before lineNr.
		FunctionDefinition last = null;
		for (FunctionDefinition def : javaMethods.values()) {
			if (lineNr > def.linenr)
				last = def;
		}
		return last;
	}
	
	public void compile() throws Exception {
		ContextBuilder contextBuilder = new ContextBuilder(classLoader, mappingName, varDefs);
		// Line numbers are threaded through the builder: each addMethod gets the line where the
		// previous method ended and returns the next free line.
		int currentLineNr = contextBuilder.getCurrentLineNr();
		for (FunctionDefinition def : javaMethods.values()) {
			currentLineNr = contextBuilder.addMethod(def, currentLineNr);
		}
		// Storing the class keeps later newContext and getExecutable calls from compiling again.
		newContextClass = contextBuilder.compile();
	}
	
	/**
	 * Create a new context instance.
	 */
	public MappingContext newContext(String uniqueScenarioID, FunctionLoader functionLoader) throws Exception {
		if (newContextClass == null)
			compile();
		@SuppressWarnings("unchecked")
		Constructor<MappingContext>[] constructors = (Constructor<MappingContext>[]) newContextClass.getConstructors();
		// Takes the first public constructor and calls it with no arguments.
		Constructor<MappingContext> constr = constructors[0];
		MappingContext context = constr.newInstance();
		// The new context gets its mapping name, scenario id and function loader before it is
		// returned.
		context.setMappingName(mappingName);
		context.setScenarioId(uniqueScenarioID);
		context.setFunctionLoader(functionLoader);
		return context;
	}
	
	/**
	 * Returns a mapping object with consisent code, usable for mapping 
	 */
	public ExecutableMapping getExecutable() throws Exception {
		if (newContextClass == null)
			compile();
		ExecutableMapping result = new ExecutableMapping();
		// Hands this mapping's model state to the executable before functions and references are
		// bound.
		result.init(mappingName, 
				namespaces, 
				sourceType, 
				targetType, 
				varDefs, 
				expressions, 
				beforeScript, 
				invocations, 
				valueMappings, 
				nodeMappings);
		// find methods in newContextClass and init mappings with methods
		Method[] methods = newContextClass.getMethods();
		// Keyed by name only; for an overloaded name the last method returned by getMethods wins.
		Map<String, Method> methodMap = new HashMap<>();
		for (Method method : methods) {
			String methodName = method.getName();
			methodMap.put(methodName, method);
		}
		// Each function id is expected to name a method of the generated class; def.init binds the
		// definition to that method.
		for (String methodName : javaMethods.keySet()) {
			Method method = methodMap.get(methodName);
			assert(method != null);
			FunctionDefinition def = javaMethods.get(methodName);
			def.init(method);
		}
		// Variable references are bound to the generated class as well.
		for (VisibleExpression expr : getAllExpressions()) {
			if (expr instanceof VariableReference)
				((VariableReference) expr).init(newContextClass);
		}
		// Prepare - compile expressions
		ScriptParser scriptParser = new ScriptParser(sourceType);
		// Variables by name for prepare; a duplicate name keeps the later definition.
		HashMap<String, emds.util.type.Parameter> varMap = new HashMap<>();
		for (emds.util.type.Parameter varDef : varDefs) {
			varMap.put(varDef.getName(), varDef);
		}
		// Expressions are prepared last, after functions and variable references are bound.
		result.prepare(newContextClass, varMap, scriptParser);
		return result;
	}
		
	public void writeModel(MappingEncoder encoder) throws XMLStreamException {
		// Writes variables, then functions, then the optional root mapping, then node mappings,
		// all inside one model element.
		encoder.startElement("model");
		encoder.newline();
		for (emds.util.type.Parameter varDef : varDefs) {
			if (varDef == msgVar)
				continue; // skip source message
			encoder.startElement("vardef");
			encoder.writeAttribute("name", varDef.getName());
			encoder.writeAttribute("type", varDef.getType().getTypename());
			encoder.writeAttribute("usage", varDef.getUsagePattern().name());
			encoder.writeAttribute("required", varDef.isRequired());
			String descr = varDef.getDescription();
			// The description is written only when set, while required is always written.
			if (descr != null) 
				encoder.writeAttribute("description", descr);
			encoder.endElement();
			encoder.newline();
		}
		
		for (FunctionDefinition funcDef : javaMethods.values())
			funcDef.serialize(encoder);

		// The rootMapping element is omitted when there are neither attribute mappings nor
		// statements.
		if (hasAttributeMappings() || hasStatements()) {
			encoder.startElement("rootMapping");
			serializeAttrMappings(encoder);
			encoder.endElement();
			encoder.newline();
		}
		
		
		// transaction mode 2: local transactions
		boolean useLocalTransactions = getTransactionMode() == 2;
		// Any other mode value writes every node mapping with the flag false.
		for (NodeMapping mapping : nodeMappings.getNodeMappings()) {
			mapping.serialize(encoder, useLocalTransactions);
		}
		encoder.endElement();
		encoder.newline();
	}
}
