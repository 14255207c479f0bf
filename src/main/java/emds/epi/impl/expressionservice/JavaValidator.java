/*
 * Validates a Java expression by compiling it with a new JavaExpressionFactory, using the values
 * of the parameter map as its variables, and then discards the compiled evaluator. Every compile
 * failure reaches the caller as a SyntaxException. On success the expected result type is
 * returned, or the type looked up as "any" when none was given.
 */
package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.intellisense.IntelliSense;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.ExpressionValidator;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Validator of the "Java" language (config/language_parsers.xml): compiles the expression as the "Java"
 * expression factory does, with the given parameters as its variables.
 */
public class JavaValidator implements ExpressionValidator
{
    public BaseType validate(ScenarioElement scriptElement, String expression, Map<String, Parameter> parameters,
        BaseType expectedResultType, List<NamespaceDeclaration> namespaces) throws SyntaxException
    {
        // The map's values become the variable list in the map's iteration order. A null map
        // leaves the context parameter as the only variable.
        List<Parameter> variables = parameters == null ? new ArrayList<Parameter>()
            : new ArrayList<Parameter>(parameters.values());
        try
        {
            new JavaExpressionFactory().compileExpression(scriptElement, expression, variables, expectedResultType,
                namespaces);
        }
        catch (SyntaxException e)
        {
            throw e;
        }
        catch (EpiBaseException e)
        {
            // Other EpiBaseExceptions are rethrown as SyntaxException with the same message, so
            // validation only ever fails with that one type.
            throw new SyntaxException(e.getMessage());
        }
        return expectedResultType != null ? expectedResultType : BaseType.lookup("any");
    }

    public IntelliSense getIntellisense()
    {
        return null;
    }
}
