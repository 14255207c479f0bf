package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.data.StructuredContent;
import emds.mapping.expr.ArgumentDef;
import emds.mapping.expr.Expression;
import emds.mapping.expr.InvocationResult;
import emds.mapping.expr.MappingContext;
import emds.mapping.function.CallOrchestraElement;
import emds.mapping.function.OrchestraCallFactory;
import emds.mapping.type.AttributeDef;
import emds.ngraph.ChangeInfo;
import emds.ngraph.ChangeState;
import emds.ngraph.model.decl.EdgeInterface;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.TextModelInterface;
import emds.ngraph.model.nodes.StructuredElement;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Function execution within the mapping tree.
 * Invocations are called with their own argument set and provide their results
 * for later mapping operations.
 */
public class Invocation extends StructuredElement implements TextModelInterface, SubMapping {

	/**
	 * Source mapping owning this invocation
	 */
	private String ownerName;
	/**
	 * Reference to the called element.
	 */
	private Reference<? extends ScenarioElement> elementRef;

	private CallableElementProxy calledElement;
	/**
	 * Argument definitions of the imported service.
	 * This is only here to receive the argument values through mappings later on.
	 */
	private List<ArgumentDef> argDefs;
	/**
	 * Argument mappings provided by this Invocation
	 * The key is the argument name
	 * The value is the assignment mapping the source expression to the target argument
	 */
	private Map<String, Assignment> argumentAssignments;

	/**
	 * Result definition of the imported service.
	 * This is only here to store the result values for later mapping operations.
	 */
	private List<InvocationResult> resultDefs;

	/**
	 * Call of the called element, created by prepare().
	 */
	private CallOrchestraElement orchestraCall;

	/**
	 * Starts unattached, with empty argument and result lists; setCalledElement fills both lists
	 * later.
	 */
	public Invocation(Reference<? extends ScenarioElement> callableElementRef) {
		elementRef = callableElementRef;
		argDefs = new ArrayList<>();
		argumentAssignments = new HashMap<>();
		resultDefs = new ArrayList<>();
	}

	public CallableElementProxy getCalledElement() {
		return calledElement;
	}

	/**
	 * Preset data to apply from the attached callable element
	 * @param calledElement Data source to use as template
	 */
	public void setCalledElement(CallableElementProxy calledElement) {
		// Returning early for the same proxy keeps its reference count from being raised twice.
		if (this.calledElement == calledElement) {
			return;
		}
		// Releases the previous proxy before switching, so each Invocation holds one count on one
		// proxy at a time.
		if (this.calledElement != null) {
			this.calledElement.decreaseRefCount();
		}
		this.calledElement = calledElement;
		elementRef = calledElement.getCallableElementRef();
		this.calledElement.increaseRefCount();
		// Both lists are rebuilt in the order the proxy lists its parameters. setArgument indexes
		// argDefs by Parameter.getPosition(), so positions must match this order.
		argDefs.clear();
		resultDefs.clear();
		for (Parameter par : calledElement.getParameters()) {
			addArgumentDef(par);
		}
		for (Parameter par : calledElement.getOutputParameters()) {
			addResultDef(par);
		}
	}

	public void setMappingName(String mappingName) {
		ownerName = mappingName;
	}

	public Reference<? extends ScenarioElement> getElementRef() {
		// Before a proxy is attached, the reference given to the constructor is used. Afterwards
		// the proxy's current reference wins.
		if (calledElement == null) {
			return elementRef;
		}
		return calledElement.getCallableElementRef();
	}

	/**
	 * @return Copy of this
	 */
	@Override
	public Invocation makeClone() {
		// The clone shares the same proxy, which raises its reference count, but it starts with no
		// argument assignments.
		Invocation cloned = new Invocation(elementRef);
		cloned.setMappingName(ownerName);
		if (this.calledElement != null) {
			cloned.setCalledElement(this.calledElement);
		}
		return cloned;
	}
	
	/**
	 * Finds the invocation's argument that is defined by given expression.
	 * Returns the invocation's argument it is used as source expression for.
	 * If the expression is unknown to this invocation, returns null.
	 * @param sourceExpr
	 * @returns the attribute <code>sourceExpr</code> mapped to
	 */
	public ArgumentDef getTargetOfArgument(Expression sourceExpr) {
		// Expressions are compared by identity, not by equals. The same expression bound to two
		// parameters yields the first in parameter order.
		for (Parameter par : calledElement.getParameters()) {
			String parameterName = par.getSimpleName();
			Expression argExpr = lookupArgument(parameterName);
			if (argExpr == sourceExpr) {
				return getArgumentDef(par);
			}
		}
		return null;
	}

	private ArgumentDef addArgumentDef(Parameter par) {
		ArgumentDef argDef = new ArgumentDef(this, par);
		argDefs.add(argDef);
		return argDef;
	}

	public void setArgument(Parameter par, Expression argExpr) {
		int pos = par.getPosition();
		// ArrayList.get throws IndexOutOfBoundsException if the position is beyond the argument
		// definitions built so far.
		ArgumentDef arg = argDefs.get(pos);
		// Any earlier assignment for the same parameter name is replaced.
		argumentAssignments.put(par.getSimpleName(), new Assignment(argExpr, arg));
	}

	public Collection<Assignment> getArgumentAssignments() {
		return argumentAssignments.values();
	}

	public ArgumentDef addArgumentDef(int pos, Parameter par) {
		ArgumentDef argDef = new ArgumentDef(this, par);
		argDefs.add(pos, argDef);
		return argDef;
	}

	public final ArgumentDef getArgumentDef(Parameter par) {
		for (ArgumentDef arg : argDefs) {
			if (arg.getParameter() == par) {
				return arg;
			}
		}
		return null;
	}
	
	private InvocationResult addResultDef(Parameter par) {
		InvocationResult resultDef = new InvocationResult(this, par);
		resultDefs.add(resultDef);
		return resultDef;
	}

	public InvocationResult addResultDef(int pos, Parameter par) {
		InvocationResult resultDef = new InvocationResult(this, par);
		resultDefs.add(pos, resultDef);
		return resultDef;
	}

	public void removeResultDef(String parname) {
		// The iterator's remove is used so entries can be dropped while iterating. Every result
		// with a matching display name is removed, not just the first.
		Iterator<InvocationResult> results = resultDefs.iterator();
		while(results.hasNext()) {
			InvocationResult result = results.next();
			if (parname.equals(result.getDisplayName())) {
				results.remove();
			}
		}
	}

	public InvocationResult lookupResultDef(Parameter par) {
		for (InvocationResult resultDef : resultDefs) {
			if (resultDef.getParameter() == par) {
				return resultDef;
			}
		}
		return null;
	}

	@Override
	public boolean addEdge(EdgeInterface newEdgeModel, NodeInterface sourceModel, NodeInterface targetModel) {
		// Only assignments ending on one of this invocation's argument definitions are accepted;
		// anything else is left to other handlers.
		if ((newEdgeModel instanceof Assignment)
		&& (targetModel instanceof ArgumentDef)) {
			Assignment assignment = (Assignment) newEdgeModel;
			ArgumentDef argDef = (ArgumentDef) targetModel;
			String parameterName = argDef.getSimpleName();
			assignment.setSource(sourceModel);
			assignment.setTarget(targetModel);
			// Keyed by parameter name, so a second edge to the same argument replaces the first.
			argumentAssignments.put(parameterName, assignment);
			logChange(ChangeState.EDGE_CREATED, (GraphElementInterface) newEdgeModel);
			return true;
		}
		return false;
	}

	@Override
	public boolean removeEdge(EdgeInterface edgeModel) {
		if (edgeModel instanceof Assignment) {
			Assignment assignment = (Assignment) edgeModel;
			String parameterName = assignment.getTarget().getSimpleName();
			// Returns true and logs the removal only if an assignment was stored under the
			// target's name.
			if (argumentAssignments.remove(parameterName) != null) {
				logChange(ChangeState.EDGE_REMOVED, (GraphElementInterface) edgeModel);
				return true;
			}
		}
		return false;
	}

	@Override
	public void removeContainedRelatedEdges(NodeInterface nodeModel, boolean considerChildren) {
		// Matches are collected first because removeEdge modifies the map being iterated.
		ArrayList<Assignment> toRemove = new ArrayList<Assignment>(20);
		for (Assignment assignment : argumentAssignments.values()) {
			if (considerChildren) {
				// With considerChildren, an edge counts if either end lies anywhere inside
				// nodeModel; otherwise only direct identity with an end counts.
				if ( ! (nodeModel.contains(assignment.getSource()) || nodeModel.contains(assignment.getTarget()))) {
					continue;
				}
				toRemove.add(assignment);
			} else {
				if ((nodeModel != assignment.getSource()) && (nodeModel != assignment.getTarget())) {
					continue;
				}
				toRemove.add(assignment);
			}
		}
		for (Assignment assignment : toRemove) {
			removeEdge(assignment);
		}
		notifyViews();
	}

	@Override
	public boolean addNode(NodeInterface newNode, Point2D mousePoint, NodeInterface next) {
		return false; // Disregard upstream events
	}

	/**
	 * Used as title display in UI
	 */
	public String getTextContent() {
		return calledElement.getElementName();
	}
	
	@Override
	public int getPosition() {
		return 0;
	}

	/**
	 * Creates the call of the called element for this mapping.
	 * @throws EpiBaseException
	 */
	public void prepare() throws EpiBaseException {
		// perform uses the call created here, so prepare must run first.
		orchestraCall = OrchestraCallFactory.createOrchestraCall(ownerName, getElementRef());
	}

	/**
	 * Returns the argument value bound to given parameter
	 * @param parameterName Name of the parameter attribute looked for 
	 * @return The expression found.
	 */
	public Expression lookupArgument(String parameterName) {
		Assignment assignment = argumentAssignments.get(parameterName);
		if (assignment == null) {
			return null;
		}
		return assignment.getSourceExpression();
	}

	@Override
	public void perform(StructuredContent sourceNode, MessageConstructor constructor, MappingContext context)
	throws Exception {
		Map<String, Object> arguments = new HashMap<>();
		for (Parameter parameter : calledElement.getParameters()) {
			String parameterName = parameter.getSimpleName();
			Expression argExpr = lookupArgument(parameterName);
			// The value is cast before the required check, so an argument whose cast yields null
			// counts as missing.
			Object arg = (argExpr == null) ? null : argExpr.evalToValue(sourceNode, context);
			Object value = parameter.castValue(arg);
			if ((value == null) && parameter.isRequired()) {
				// Skipping here also leaves the context's result values untouched for this run. An
				// optional parameter without a value is passed as null.
				return; // If we do not have a value for a required parameter we cannot invoke. Simply ignore.
			}
			arguments.put(parameterName, value);
		}
		Map<String, Object> resultValues = orchestraCall.executeCall(arguments);
		context.setInvocationResultValues(resultDefs, resultValues);
	}

	@Override
	public void getStructureInfo(ChangeInfo changeInfo) {
		// Arguments are reported before results, the same order logSubStructure uses.
		for (ArgumentDef argDef: argDefs) {
			changeInfo.add(ChangeState.NODE_CREATED, this, argDef);
		}
		for (InvocationResult resultDef : resultDefs) {
			changeInfo.add(ChangeState.NODE_CREATED, this, resultDef);
		}
	}

	@Override
	public void logSubStructure() {
		for (ArgumentDef argDef: argDefs) {
			logChange(ChangeState.NODE_CREATED, argDef);
		}
		for (InvocationResult resultDef : resultDefs) {
			logChange(ChangeState.NODE_CREATED, resultDef);
		}
		notifyViews();
	}

	public void logArgumentAssignments() {
		for (Assignment assignment : argumentAssignments.values()) {
			logChange(ChangeState.EDGE_CREATED, assignment);
		}
		notifyViews();
	}

	@Override
	public void getSourceAttributes(Set<AttributeDef> result) {
		for (Assignment assignment : argumentAssignments.values()) {
			assignment.getSourceAttributes(result);
		}
	}

	/**
	 * Persist this invocation as well as related argument definitions 
	 * @param encoder engine doing the work
	 * @throws XMLStreamException
	 */
	public void serialize(MappingEncoder encoder) throws XMLStreamException {
		/**
		 * First ensure, that the argument expressions are all serialized.
		 * This is important, if there is an argument expression not used anywhere else. 
		 */
		for (Parameter par : calledElement.getParameters()) {
			String parameterName = par.getSimpleName();
			Expression argExpr = lookupArgument(parameterName);
			if (argExpr != null) {
				argExpr.serialize(encoder);
			}
		}
		// If this invocation was already written, only its arguments were visited.
		if (!encoder.startExpression("invocation", this)) {
			return;
		}
		Reference<? extends ScenarioElement> elementRef = calledElement.getCallableElementRef();
		encoder.writeAttribute("elementRef", ReferenceConverter.marshal(elementRef));
		for (Parameter par : calledElement.getParameters()) {
			encoder.startElement("arg");
			String parameterName = par.getSimpleName();
			encoder.writeAttribute("name", parameterName);
			Expression argExpr = lookupArgument(parameterName);
			// A parameter without an argument gets an arg element carrying only its name.
			encoder.writeArgRef(argExpr);
			encoder.endElement();
		}
		for (InvocationResult resultDef : resultDefs) {
			resultDef.serialize(encoder);
		}
		encoder.endElement(); // invocation
	}
	
	@Override
	public String getHumanReadableInfo() {
		StringBuffer in = new StringBuffer();
		boolean bNeedKomma=false;
		in.append(this.getCalledElement().getElementName() + "(");
		for (Parameter parameter: calledElement.getParameters()) {
			if(bNeedKomma) in.append(", ");
			String parameterName = parameter.getSimpleName();
			Expression argExpr = lookupArgument(parameterName);
			// Unbound parameters appear as "null", e.g. a call f with arguments a and none prints
			// "f(a, null)".
			in.append(String.valueOf(argExpr));
			bNeedKomma=true;
		}
		in.append(")");
		return in.toString();
	}
}
