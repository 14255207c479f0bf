/*
 * Turns a script's text into an executable statement: a sequence of assignments of the form $name
 * = path;. Each variable name is looked up in the given parameter map before its right-hand side
 * is parsed as a path expression using the script's namespaces. One assignment yields a
 * `VarAssignment`. A second one wraps the first into a `Block`, and later ones are appended to
 * that block. XPath errors are rethrown as `SyntaxException` carrying the line where the current
 * right-hand side starts.
 */
package emds.mapping.script;

import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.expr.EditablePathExpression;
import emds.mapping.expr.VariableReference;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;

import java.util.Map;

import org.jaxen.JaxenException;

public class ScriptParser 
{

	private final RootElementDef sourceType;
	
	public ScriptParser( RootElementDef sourceType)
	{
		this.sourceType = sourceType;
	}
	
	public Statement parse(Map<String,Parameter> variableContext, XMLElementDef currentSourceNodeDef, Script script) throws SyntaxException
	{
		// Lines count from 1. Because leading whitespace is skipped first, a blank script never
		// enters the loop and the method returns null.
		final SourcePos sourcePos = new SourcePos(script.getText(), 1);
		sourcePos.skipSpace();
		int currentLine = sourcePos.getLine();
		Statement statement = null;
		
		try
		{		
			while ( !sourcePos.atEnd())
			{
				// each assignment starts with a variable reference
				sourcePos.expect1('$'); 

				String varname = sourcePos.readName();
				Parameter var = variableContext.get(varname);
				if ( var == null)
				{
					throw new SyntaxException( LocalizedStringRepository.get("exception.unknown_variable_${0}_at_{1}",new Object[]{varname, sourcePos}));
				}

				BaseType varType = var.getType();
				VariableReference varRef = new VariableReference(var);

				sourcePos.expect('=', " expected = in assignment to variable " + var.toString());
				
				// The line is recorded after the = so that an XPath error points at the
				// expression's line.
				currentLine = sourcePos.getLine();
				
				// parse the right-hand side as a path expression
				String text = sourcePos.getRest();
				EditablePathExpression pathExpr = new EditablePathExpression("assignment");
				pathExpr.setNamespaces(script.getNamespaces());

				// Only a simple variable type constrains the expression's result type; for other
				// types the expression stays untyped.
				if ( varType instanceof SimpleType)
					pathExpr.setType( (SimpleType) varType);
				pathExpr.parseXPath( text);
				String pathText = pathExpr.getPathText();
				// The cursor advances by the length of the text the parser reports as the path,
				// leaving it just before the ; that `readKey` then consumes.
				sourcePos.skip(pathText.length());
				pathExpr.setDisplayName( pathText.trim());

				// expect the ; at the end of the path expression
				sourcePos.readKey(";");

				VarAssignment assignment = new VarAssignment( varRef, pathExpr);
				if ( statement == null)
				{
					statement = assignment;
				}
				else
				{
					// The promotion to a `Block` happens once. From then on `statement` is already
					// a `Block`, so the cast below succeeds.
					if ( statement instanceof VarAssignment)
					{
						Block block = new Block();
						block.add( (VarAssignment) statement);
						statement = block;
					}
					Block block = (Block) statement;
					block.add(assignment);
				}
				
			}
			
			return statement;
		}
		catch ( JaxenException e)
		{
			throw new SyntaxException(LocalizedStringRepository.get("exception.xpath_exception"),null, currentLine, e);
		}
	}
}
