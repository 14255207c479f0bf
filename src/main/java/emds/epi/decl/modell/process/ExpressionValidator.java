package emds.epi.decl.modell.process;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.intellisense.IntelliSense;
import emds.epi.decl.modell.ScenarioElement;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

/**
 * Validator for expressions of given process scripting languages.<br>
 * {@link #getIntellisense()} returns the intellisense help for the expression
 * language.
 */
public interface ExpressionValidator {

	/**
	 * Validate the given expression in in the context of the given script
	 * element.
	 * 
	 * @param scriptElement
	 *            The script elements that dynamically accesses the expression
	 * @param expression
	 *            The expression to validate
	 * @param parameters
	 *            The parameters available to the expression, by name
	 * @param expectedResultType
	 *            An expected type the expression has to return. If
	 *            <code>null</code>, this parameter is ignored by validation.
	 * @param namespaces
	 *            A list of namespaces imported into the context where this
	 *            expression is used
	 * @return The type the expression evaluates to
	 * @throws SyntaxException
	 *             Thrown if the given expression has syntax errors
	 */
	BaseType validate(ScenarioElement scriptElement, String expression, Map<String, Parameter> parameters, BaseType expectedResultType,
			List<NamespaceDeclaration> namespaces) throws SyntaxException;

	/**
	 * Intellisense for the script expression language offered by this
	 * validator.
	 */
	IntelliSense getIntellisense();
}
