/*
 * Keeps a fixed table of expression factories keyed by language name, filled once in the
 * constructor with the XPath, Java and Join factories, and compiles an expression by looking up
 * the factory for the requested language and delegating to it. The overload taking an Expression
 * unpacks its text and language and calls the string overload, so an unknown language is rejected
 * in one place. getExpressionFactory instead returns null for an unknown name, and the caller has
 * to handle that.
 */
package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.ParserFactory;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.util.LocalizedStringRepository;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The expression evaluator service: compiles expressions through the factory of their language
 * ("XPath" with Jaxen, "Java" with Janino, "Join" for the parent columns of database scripts).
 */
public class ExpressionEvaluatorServiceImpl implements ExpressionEvaluatorService
{
    /**
     * Keyed by language name; the map is written only in the constructor and only read afterwards.
     */
    private final Map<String, ExpressionFactory> factories = new HashMap<String, ExpressionFactory>();

    public ExpressionEvaluatorServiceImpl()
    {
        factories.put(ParserFactory.XPATH, new XPathExpressionFactory());
        factories.put(ParserFactory.JAVA, new JavaExpressionFactory());
        factories.put(JoinExpressionFactory.JOIN, new JoinExpressionFactory());
    }

    public void loadConfiguration(ConfigurationElement configurationElement)
    {
    }

    public void releaseService()
    {
    }

    public ExpressionFactory getExpressionFactory(String factoryName)
    {
        return factories.get(factoryName);
    }

    public ExpressionEvaluator compileExpression(ScenarioElement ownerElement, Expression expression,
        List<Parameter> inParameter, BaseType returnType, List<NamespaceDeclaration> namespaceTable)
        throws EpiBaseException
    {
        return compileExpression(ownerElement, expression.getExpression(), expression.getLanguage(), inParameter,
            returnType, namespaceTable);
    }

    /**
     * Names are matched exactly, case included. A null or unknown factory name finds no entry and
     * raises a ConfigurationException with the localized unknown-language message instead of a
     * NullPointerException.
     */
    public ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression, String factoryName,
        List<Parameter> inParameter, BaseType returnType, List<NamespaceDeclaration> namespaceTable)
        throws EpiBaseException
    {
        ExpressionFactory factory = factories.get(factoryName);
        if (factory == null)
        {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.unknown_language_{0}",
                new Object[] { factoryName }));
        }
        return factory.compileExpression(ownerElement, expression, inParameter, returnType, namespaceTable);
    }
}
