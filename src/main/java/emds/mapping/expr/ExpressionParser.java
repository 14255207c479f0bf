/*
 * Contract for turning script text into mapping objects (whole statements into sub-mappings, plain
 * and child-node expressions), with a settable namespace context and access to the element
 * definition from the last parse.
 */
package emds.mapping.expr;

import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.SubMapping;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.XMLElementDef;

public interface ExpressionParser {
    SubMapping parseStatement(String script) throws SyntaxException;
    Expression parse(String script) throws SyntaxException;
    void setExpressionNamespaces(BasicNamespaceContext context);
    public AbstractNodeExpression parseChildNodeExpr(String expression) throws SyntaxException;
    public XMLElementDef getLastParsedNodeDef();
    
}
