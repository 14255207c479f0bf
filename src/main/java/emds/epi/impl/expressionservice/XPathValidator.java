/*
 * Checks an XPath expression without evaluating it: Jaxen's XPathReader parses it and reports to a
 * MyJaxenHandler built from the namespace declarations and the parameters. Syntax errors become
 * SyntaxException. On success the expected result type is returned, or the type looked up as "any"
 * when none was given.
 */
package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.intellisense.IntelliSense;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.ExpressionValidator;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.xpath.MyJaxenHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.XPathSyntaxException;
import org.jaxen.saxpath.base.XPathReader;

/**
 * Validator of the "XPath" language (config/language_parsers.xml): parses the expression with Jaxen and checks
 * its variables, namespace prefixes and functions through {@link MyJaxenHandler}.
 */
public class XPathValidator implements ExpressionValidator
{
    public BaseType validate(ScenarioElement scriptElement, String expression, Map<String, Parameter> parameters,
        BaseType expectedResultType, List<NamespaceDeclaration> namespaces) throws SyntaxException
    {
        XPathReader reader = new XPathReader();
        // Null namespaces or parameters are replaced by empty collections, so the handler is never
        // given null.
        reader.setXPathHandler(new MyJaxenHandler(
            namespaces == null ? Collections.<NamespaceDeclaration>emptyList() : namespaces,
            parameters == null ? Collections.<String, Parameter>emptyMap() : parameters));
        try
        {
            reader.parse(expression);
        }
        catch (XPathSyntaxException e)
        {
            // The reader's position plus one becomes the column, and the line is always 1; e.g.
            // position 4 is reported as column 5.
            throw new SyntaxException(e.getMessage(), 1, e.getPosition() + 1);
        }
        catch (SAXPathException e)
        {
            // Other reader failures are reported without a position.
            throw new SyntaxException(e.getMessage());
        }
        return expectedResultType != null ? expectedResultType : BaseType.lookup("any");
    }

    public IntelliSense getIntellisense()
    {
        return null;
    }
}
