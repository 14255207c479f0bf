/*
 * A conditional statement made of a condition expression, a statement list for the true case and
 * an optional else list. validate checks the condition text against BOOLEAN using the validator
 * for the condition's language. It then validates the positive list and, when present, the else
 * list. printIt also skips a null else part.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.ExpressionValidator;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.ParserFactory;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.util.List;
import java.util.Map;

public class IfStatement extends Statement
{
	Expression condition;
	StatementList<?> positivePart;
	StatementList<?> elsePart;

	public IfStatement(int column, int line, Expression condition, StatementList<?>positivePart, StatementList<?> elsePart)
	{
		super(column, line);
		this.condition = condition;
		this.positivePart = positivePart;
		this.elsePart = elsePart;
	}
		
	public IfStatement(int column, int line, Expression condition, StatementList<?> positivePart)
	{
		// Leaves the else part null; printIt and validate test for that before using it.
		this(column, line, condition,  positivePart, null);
	}
	
	@Override
	public void printIt()
	{
		positivePart.printIt();
		if (elsePart != null)
		  elsePart.printIt();
	}

	public Expression getCondition()
	{
		return condition;
	}
	
	public StatementList<?> getPositivePart()
	{
		return positivePart;
	}
	
	public StatementList<?> getElsePart()
	{
		return elsePart;
	}
	
	
	@Override
	public void validate(ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException
	{
		// The nested lists are validated inside the try, so their failures are also caught and
		// rewrapped here.
		try
		{
			ParserFactory factory = ParserFactory.getInstance();
			ExpressionValidator validator = factory.getValidator(condition.getLanguage());

			validator.validate(element, condition.getExpression(), properties, SimpleTypes.BOOLEAN, namespaceContext);

			positivePart.validate(element, properties, namespaceContext);
			
			if (elsePart != null)
			   elsePart.validate(element, properties, namespaceContext);
		}
		catch (Exception e)
		{
			// Only the message is carried over, and it passes through wrapException again at this
			// level, so messages from nested statements are wrapped once per enclosing if.
			throw new ConfigurationException(wrapException(e.getMessage()));
		}
	}

}
