/*
 * Represents a call of a FunctionDef with an ordered list of argument expressions. It is built
 * either from XML through initialize or in code through a constructor plus addArgument. initialize
 * looks up the function by its "function" attribute, turns each "argument" child element into an
 * expression through the repository, and then validates. serialize writes the same shape back. The
 * value type comes from the function, and variable lookups are delegated to every argument in
 * turn.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class FunctionCallDef implements ExpressionDef {
	/**
	 * Stays null until initialize or a constructor sets it; serialize, validate, toString and
	 * getValueType all read it, so it must be set first.
	 */
	private FunctionDef function;
	/**
	 * The order matches the order of the "argument" elements or addArgument calls, which the
	 * function's parameters are matched against.
	 */
	private final List<ExpressionDef> argumentExpressions = new ArrayList<ExpressionDef>();

	@Override
	public void initialize(AlertRepository repository, RuleDef currentRule, Element exprNode) throws EpiBaseException, DOMException {
		String functionName = exprNode.getAttribute("function");
		function = repository.getFunction(functionName);
		// Only child elements named "argument" are visited, in document order, and each becomes
		// exactly one argument.
		for (Element argNode = XMLHelper.getFirstChildElement(exprNode, "argument"); argNode != null; argNode = XMLHelper.getNextSiblingElement(argNode, "argument")) {
			ExpressionDef exprDef = repository.buildExpression(currentRule, argNode);
			argumentExpressions.add(exprDef);
		}
		// Runs after the loop so the check sees the complete list; a call with fewer arguments
		// than the function has parameters raises ConfigurationException.
		validate();
	}

	@Override
	public void serialize(RuleDef rule, XMLEncoder encoder) throws XMLStreamException {
		encoder.writeAttribute("function", function.getName());

		// Each argument gets its own "argument" element, the same form initialize reads back.
		for (ExpressionDef argExpr : argumentExpressions) {
			encoder.startElement("argument");
			argExpr.serialize(rule, encoder);
			encoder.endElement();
		}
	}

	public void validate() throws ConfigurationException {
		function.checkArguments(argumentExpressions);
	}

	/**
	 * Constructor used when the definition is loaded from XML via initialize
	 */
	protected FunctionCallDef() {}

	/**
	 * Constructor for function calls without arguments
	 * 
	 * @param function
	 */
	public FunctionCallDef(FunctionDef function) {
		// This constructor leaves the argument list empty and does not call validate, so arguments
		// added later with addArgument are never checked here.
		this();
		this.function = function;
	}

	@Override
	public String toString() {
		int pos = 0;
		StringBuilder builder = new StringBuilder();
		builder.append(function.getName());
		builder.append('(');
		for (ExpressionDef arg : argumentExpressions) {
			// The separator goes before every argument except the first, so a function f with
			// arguments a and b prints as f(a,b).
			if (pos++ > 0) {
				builder.append(',');
			}
			builder.append(arg.toString());
		}
		builder.append(')');
		return builder.toString();
	}

	/**
	 * Adds an argument to this function call
	 * 
	 * @param argument
	 */
	public void addArgument(ExpressionDef argument) {
		argumentExpressions.add(argument);
	}

	/**
	 * Returns the list of expressions to evaluate for the arguments of this function call
	 * 
	 * @return
	 */
	public Iterable<ExpressionDef> getArgumentExpressions() {
		// Hands out the backing list itself, not a copy.
		return argumentExpressions;
	}

	@Override
	public SimpleType getValueType() {
		return function.getValueType();
	}

	public FunctionDef getFunction() {
		return function;
	}

	@Override
	public void getReferenceVariables(Set<VariableReference> set) {
		// Adds into the caller's set without clearing it, so results of several expressions can be
		// gathered in one set.
		for (ExpressionDef argExpr : argumentExpressions) {
			argExpr.getReferenceVariables(set);
		}
	}

	@Override
	public boolean references(Variable var) {
		// Stops at the first argument that references the variable; with no arguments the result
		// is false.
		for (ExpressionDef argExpr : argumentExpressions) {
			if (argExpr.references(var)) {
				return true;
			}
		}
		return false;
	}
}
