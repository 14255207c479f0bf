/*
 * Declares how to obtain an expression parser for given variables, source type and target type.
 */
package emds.mapping.expr;

import emds.mapping.type.XMLElementDef;
import emds.util.type.Parameter;

import java.util.Map;

public interface ParserFactory {

	public ExpressionParser getParser(Map<String, Parameter> variables,
			XMLElementDef sourceType, XMLElementDef targetType);

}
