/*
 * Compiles a Java expression with Janino into a method whose parameters are the given properties
 * in list order, followed by a trailing expression context, and wraps it in a JavaEvaluator. On
 * each evaluation the evaluator reads every property's value from the variable container by name,
 * replaces a null primitive value by the type default, appends a new ExpressionContext and casts
 * the result to a simple return type. Janino binds arguments by position, so the order of the
 * names and types arrays built here must match the arguments array built in
 * nativeEvaluateExpression.
 */
package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionContext;
import emds.epi.decl.server.expression.ExpressionEvaluatorBase;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.janino.ExpressionEvaluator;

/**
 * The "Java" expression factory: compiles a Java expression with Janino as a static method of a subclass of
 * {@link BaseExpressionJanino} (so its helpers can be called by their simple names). The parameters are the
 * variables of the properties, plus <code>_ctxt_</code>, the {@link ExpressionContext} the xpath helpers take.
 */
public class JavaExpressionFactory implements ExpressionFactory
{
    /** Name of the parameter holding the expression context. */
    public static final String CONTEXT_PARAMETER = "_ctxt_";

    private static final String[] DEFAULT_IMPORTS = { "java.util.*", "java.math.*",
        "emds.epi.decl.server.message.Message", "emds.util.type.*" };

    public emds.epi.decl.server.expression.ExpressionEvaluator compileExpression(ScenarioElement ownerElement,
        String expression, List<Parameter> properties, BaseType returnType,
        List<NamespaceDeclaration> namespaceTable) throws EpiBaseException
    {
        // A null property list compiles an expression whose only parameter is the context. The
        // arrays are one longer than the list so the context sits at the last index; e.g.
        // properties a and b give names [a, b, _ctxt_].
        List<Parameter> parameters = properties == null ? new ArrayList<Parameter>() : properties;
        String[] names = new String[parameters.size() + 1];
        Class<?>[] types = new Class<?>[parameters.size() + 1];
        for (int i = 0; i < parameters.size(); i++)
        {
            names[i] = parameters.get(i).getName();
            types[i] = parameters.get(i).getType().getJavaClass2(false);
        }
        names[parameters.size()] = CONTEXT_PARAMETER;
        types[parameters.size()] = ExpressionContext.class;

        ExpressionEvaluator evaluator = new ExpressionEvaluator();
        evaluator.setParentClassLoader(JavaExpressionFactory.class.getClassLoader());
        evaluator.setExtendedClass(BaseExpressionJanino.class);
        evaluator.setDefaultImports(DEFAULT_IMPORTS);
        evaluator.setParameters(names, types);
        // The compiled expression returns Object and may throw any Exception; conversion to the
        // real return type happens later in JavaEvaluator.
        evaluator.setExpressionType(Object.class);
        evaluator.setThrownExceptions(new Class<?>[] { Exception.class });
        try
        {
            // Any Janino compile error becomes a SyntaxException carrying the expression text and
            // Janino's message.
            evaluator.cook(expression);
        }
        catch (Exception e)
        {
            throw new SyntaxException("Invalid Java expression '" + expression + "': " + e.getMessage());
        }
        return new JavaEvaluator(ownerElement, parameters, evaluator, returnType, namespaceTable);
    }

    /** A compiled Java expression. */
    static class JavaEvaluator extends ExpressionEvaluatorBase
    {
        private final ExpressionEvaluator evaluator;
        private final BaseType returnType;
        private final List<NamespaceDeclaration> namespaces;

        JavaEvaluator(ScenarioElement ownerElement, List<Parameter> properties, ExpressionEvaluator evaluator,
            BaseType returnType, List<NamespaceDeclaration> namespaces)
        {
            super(ownerElement, properties);
            this.evaluator = evaluator;
            this.returnType = returnType;
            this.namespaces = namespaces;
        }

        @Override
        protected Object nativeEvaluateExpression(VariableContainer data) throws Exception
        {
            // Arguments follow the compile-time order: properties first, context last.
            Object[] arguments = new Object[properties.size() + 1];
            for (int i = 0; i < properties.size(); i++)
            {
                Parameter property = properties.get(i);
                Object value = data.getVariable(property.getName());
                BaseType type = property.getType();
                // A missing value for a property whose simple type has a primitive class is
                // replaced by the type's default instead of being passed as null.
                if (value == null && type instanceof SimpleType && ((SimpleType)type).hasPrimitiveClass())
                {
                    value = type.getDefault();
                }
                arguments[i] = value;
            }
            // A new context is built for each evaluation, binding the namespaces to this call's
            // variable container.
            arguments[properties.size()] = new ExpressionContext(namespaces, data);
            Object result = evaluator.evaluate(arguments);
            // A simple return type casts the raw result; any other return type gets it unchanged.
            return returnType instanceof SimpleType ? ((SimpleType)returnType).cast(result) : result;
        }
    }
}
