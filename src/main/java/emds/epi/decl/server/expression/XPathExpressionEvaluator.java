package emds.epi.decl.server.expression;

import emds.epi.decl.server.processengine.VariableContainer;

import org.w3c.dom.Node;

/**
 * XPath evaluator, which is able to evaluate an expression based on a {@link org.w3c.dom.Node Node}. Note: for an evaluation on a stream use
 * {@link ExpressionEvaluator}.
 *
 */
public interface XPathExpressionEvaluator extends ExpressionEvaluator {

  /**
   * Evaluates the expression (must be a xpath expression) on the given node and returns the result.
   *
   * @param node node to evaluate
   * @param variableMap parameter map
   * @return result of expression
   * @throws Exception if expression is not valid for node or not well formed
   */
  Object evaluateOnNode(Node node, VariableContainer variableMap) throws Exception;

}
