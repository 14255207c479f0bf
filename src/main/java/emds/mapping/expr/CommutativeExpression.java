/*
 * Computes an arithmetic result by folding a constant operand with the values of argument
 * expressions that reach this node as Assignment edges. Evaluation starts from the constant and
 * applies the operator to each argument in list order, so the result is ((c op a1) op a2) and so
 * on. setOperation, parseConstant and the methods that add or remove arguments recompute the
 * result type through checkType, and evalToValue picks the long, integer, decimal or double path
 * from that type. A null argument value makes the whole result null, and a non-numeric value
 * throws. serialize writes the argument expressions before the coExpr element that refers to them.
 */
package emds.mapping.expr;

import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.Assignment;
import emds.mapping.MappingEncoder;
import emds.mapping.data.StructuredContent;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.ValueDef;
import emds.ngraph.ChangeInfo;
import emds.ngraph.ChangeState;
import emds.ngraph.model.decl.EdgeInterface;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.TextModelInterface;
import emds.ngraph.model.nodes.StructuredElement;
import emds.util.SourcePos;
import emds.util.type.ArgumentType;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * A CommutativeExpression expression is an arithmetic expression that
 * is performed on a number of assigned expressions that evaluate to Number.
 * The associated arithmetic expression can then be evaluated.
 */
public class CommutativeExpression extends StructuredElement
	implements TextModelInterface, VisibleExpression, ValueDef
{
	public enum Operation {multiply, add, divide, subtract};

	private SimpleType type;// result type of this expression
	/**
	 * Combines the running result with each argument. For subtract and divide the constant is the
	 * left-most operand: a constant of 10 with subtract and arguments 3 and 2 gives 10-3-2=5.
	 */
	private Operation operator;
	/**
	 * Start value of every evaluation. Its class also steers checkType, so it must be non-null for
	 * display and evaluation.
	 */
	private Number constOperand;
	/**
	 * Edges whose source expressions supply the arguments. Their insertion order is the evaluation
	 * order.
	 */
	private Collection<Assignment> argumentAssignments;


	/**
	 * Construct an instance of CommutativeExpression that performs an arithmetic
	 * operation of its arguments and a constant operand.
	 *
	 * @param exprType - the result type of this expression. Can be null.
	 * @param operator - the arithmetic operation to be performed.
	 * @param operand - the constant operand.
	 */
	public CommutativeExpression(SimpleType exprType, Operation operator, Number operand)
	{
		type= exprType;
		argumentAssignments= new ArrayList<Assignment>();
		this.operator= operator;
		this.constOperand= operand;
	}

	@Override
	public String getHumanReadableInfo()
	{
		// Builds the display name, the operator's enum name, then each argument's info in
		// parentheses, separated by commas. For example, add with constant 0 and arguments "a" and
		// "b" gives " +add(a,b)".
		StringBuilder builder= new StringBuilder(60);

		builder.append(getDisplayName());
		boolean needKomma= false;
		builder.append(operator);
		builder.append("("); //$NON-NLS-1$
		for(Assignment parameter : argumentAssignments)
		{
			if(needKomma) builder.append(","); //$NON-NLS-1$
			builder.append(parameter.getSourceExpression().getHumanReadableInfo());
			needKomma= true;
		}
		builder.append(")"); //$NON-NLS-1$

		return builder.toString();
	}

	@Override
	public CommutativeExpression clone()
	{
		// The copy keeps the type, operator and constant but has no argument assignments.
		// Arguments must be attached again through addEdge or addArgumentExpression.
		return new CommutativeExpression(type, operator, constOperand);
	}

	@Override
	public CommutativeExpression makeClone()
	{
		return clone();
	}

	public String getTextContent()
	{
		return getDisplayName();
	}

	@Override
	public void getSourceAttributes(Set<AttributeDef> result)
	{
		// Merges the attributes reached by every argument into result. Duplicates collapse because
		// result is a Set.
		for(Assignment assignment : argumentAssignments)
			assignment.getSourceAttributes(result);
	}

	@Override
	public SimpleType getType()
	{
		return type;
	}
	
	/**
	 * Rules apply in order. Divide always gives DOUBLE. Otherwise a BigDecimal, Double or Float
	 * constant decides the type. Otherwise the type starts at INT and is replaced by an argument's
	 * type whenever the current candidate is a subtype of it, so argument types that are not
	 * supertypes of the candidate are ignored.
	 */
	private void checkType()
	{
		if(operator == Operation.divide)
		{
			type= SimpleTypes.DOUBLE;
			return;
		}

		if(constOperand instanceof BigDecimal)
		{
			type= SimpleTypes.DECIMAL;
			return;
		}
		if(constOperand instanceof Double)
		{
			type= SimpleTypes.DOUBLE;
			return;
		}
		if(constOperand instanceof Float)
		{
			type= SimpleTypes.FLOAT;
			return;
		}

		// Reached for constants of other Number classes, such as Integer or Long, which leave the
		// choice to the argument types.
		SimpleType newType= SimpleTypes.INT;
		for(Assignment assignment : argumentAssignments)
		{
			Expression argExpr= assignment.getSourceExpression();
			ArgumentType argType= argExpr.getType();
			if(newType.isSubtype(argType)) newType= (SimpleType)argType;
		}
		type= newType;
	}

	public void setOperation(Operation operator)
	{
		this.operator= operator;
		// Retyping is needed because switching to or from divide changes the type independently of
		// the operands.
		checkType();
	}

	public Operation getOperation()
	{
		return operator;
	}

	@Override
	public String getDisplayName()
	{
		// The constant is omitted when it is the operator's identity: 1 for multiply and divide, 0
		// for add and subtract. Multiply with 1 shows " *", and with 2.5 shows "2.5 *". Because
		// the comparison uses doubleValue, a BigDecimal of 1.00 also counts as the identity.
		boolean defaultOperand= false;
		String operation= " ";
		switch(operator)
		{
		case multiply:
			operation= " *";
			defaultOperand= constOperand.doubleValue() == 1;
			break;
		case divide:
			operation= " /";
			defaultOperand= constOperand.doubleValue() == 1;
			break;
		case add:
			operation= " +";
			defaultOperand= constOperand.doubleValue() == 0;
			break;
		case subtract:
			operation= " -";
			defaultOperand= constOperand.doubleValue() == 0;
			break;
		}
		if(defaultOperand) return operation;
		else return getConstantText() + operation;
	}

	public String getConstantText()
	{
		return constOperand.toString();
	}
	
	@Override
	public ValueDef getTargetOfArgument(Expression sourceExpr)
	{
		// Matches by reference, not equals. Returns this only when sourceExpr feeds one of the
		// arguments.
		for(Assignment assignment : argumentAssignments)
		{ 
			Expression argExpr= assignment.getSourceExpression();
			if(argExpr == sourceExpr) return this;
		}

		return null;
	}
	
	/**
	 * Parse the given String as the constant operand.
	 * 
	 * @param text
	 * @throws SyntaxException 
	 */
	public void parseConstant(String text) throws SyntaxException
	{
		// Leading spaces are skipped and one number is read. Blank or whitespace-only text keeps
		// the previous constant, and text left over after the number is a syntax error.
		SourcePos sourcePos = new SourcePos(text, 1);
		sourcePos.skipSpace();
		if (!sourcePos.atEnd())
			constOperand = sourcePos.readNumber();
		if (!sourcePos.atEnd())
			sourcePos.syntaxError("expected end of text");
		// Retyping is needed because the constant's class can change the type, for example from
		// INT to DECIMAL.
		checkType();
	}

	public void addArgumentExpression(Expression argExpr)
	{
		// Unlike addEdge, this appends the assignment without logging a change.
		argumentAssignments.add(new Assignment(argExpr, this));
		checkType();
	}

	@Override
	public Object evalToValue(StructuredContent source, MappingContext cleanup) throws Exception
	{
		// The order of checks matters: LONG subtypes first, then INTEGER, then DECIMAL when the
		// operator is not divide. Everything else, including divide, is computed in double. The
		// type must be set before evaluation.
		if(type.isSubtype(SimpleTypes.LONG))
			return evalToLong(source, cleanup);
		if(type.isSubtype(SimpleTypes.INTEGER))
			return evalToInteger(source, cleanup);
		if(type == SimpleTypes.DECIMAL && operator != Operation.divide)
			return evalToDecimal(source, cleanup);
		return evalToDouble(source, cleanup);
	}

	private BigDecimal evalToDecimal(StructuredContent source, MappingContext cleanup) throws Exception
	{
		// There is no divide case because evalToValue never routes divide here.
		BigDecimal result= SimpleTypes.castDECIMAL(constOperand);
		for(Assignment assignment : argumentAssignments)
		{
			Expression argExpr= assignment.getSourceExpression();
			Object arg= argExpr.evalToValue(source, cleanup);
			// A null argument ends evaluation at once, and the remaining arguments are not
			// evaluated.
			if(arg == null) return null;
			if(arg instanceof Number)
			{
				BigDecimal argValue= SimpleTypes.castDECIMAL(arg);
				switch(operator)
				{
				case multiply:
					result= result.multiply(argValue);
					break;
				case add:
					result= result.add(argValue);
					break;
				case subtract:
					result= result.subtract(argValue);
					break;
				}
			}
			else throw new IllegalArgumentException("expected numeric argument");
		}
		return result;
	}

	private Long evalToLong(StructuredContent source, MappingContext cleanup) throws Exception
	{
		// Uses primitive long arithmetic, so overflow wraps and a zero divisor throws
		// ArithmeticException. longValue truncates fractional arguments, so 2.9 is used as 2.
		long result= constOperand.longValue();
		for(Assignment assignment : argumentAssignments)
		{
			Expression argExpr= assignment.getSourceExpression();
			Object arg= argExpr.evalToValue(source, cleanup);
			if(arg == null) return null;
			if(arg instanceof Number)
			{
				Number nValue= (Number)arg;
				long iValue= nValue.longValue();
				switch(operator)
				{
				case multiply:
					result*= iValue;
					break;
				case divide:
					result/= iValue;
					break;
				case add:
					result+= iValue;
					break;
				case subtract:
					result-= iValue;
					break;
				}
			}
			else throw new IllegalArgumentException("expected integral argument");
		}
		return new Long(result);
	}

	private BigInteger evalToInteger(StructuredContent source, MappingContext cleanup) throws Exception
	{
		// BigInteger keeps sums and products from overflowing. However, each operand first passes
		// through longValue, so fractions are cut off and values beyond the long range are not
		// kept. Division truncates toward zero, and a zero divisor throws ArithmeticException.
		BigInteger result= BigInteger.valueOf(constOperand.longValue());
		for(Assignment assignment : argumentAssignments)
		{
			Expression argExpr= assignment.getSourceExpression();
			Object arg= argExpr.evalToValue(source, cleanup);
			if(arg == null) return null;
			if(arg instanceof Number)
			{
				Number nValue= (Number)arg;
				BigInteger argValue= BigInteger.valueOf(nValue.longValue());
				switch(operator)
				{
				case multiply:
					result= result.multiply(argValue);
					break;
				case divide:
					result= result.divide(argValue);
					break;
				case add:
					result= result.add(argValue);
					break;
				case subtract:
					result= result.subtract(argValue);
					break;
				}
			}
			else throw new IllegalArgumentException("expected integral argument");
		}
		return result;
	}

	private Double evalToDouble(StructuredContent source, MappingContext cleanup) throws Exception
	{
		// Uses IEEE double arithmetic, so a zero divisor yields infinity or NaN instead of
		// throwing. A constant of 1 with divide and arguments 4 and 2 gives 1/4/2 = 0.125.
		double result= constOperand.doubleValue();
		for(Assignment assignment : argumentAssignments)
		{
			Expression argExpr= assignment.getSourceExpression();
			Object arg= argExpr.evalToValue(source, cleanup);
			if(arg == null) return null;
			if(arg instanceof Number)
			{
				Number nValue= (Number)arg;
				double dValue= nValue.doubleValue();
				switch(operator)
				{
				case multiply:
					result*= dValue;
					break;
				case divide:
					result/= dValue;
					break;
				case add:
					result+= dValue;
					break;
				case subtract:
					result-= dValue;
					break;
				}
			}
			else throw new IllegalArgumentException("expected numeric argument");
		}
		return new Double(result);
	}

	@Override @SuppressWarnings("hiding")
	public void serialize(MappingEncoder encoder) throws XMLStreamException
	{
		// Arguments are handed to the encoder before this element so that the arg references
		// written below can point at them.
		for(Assignment assignment : argumentAssignments)
		{
			Expression argExpr= assignment.getSourceExpression();
			argExpr.serialize(encoder);
		}

		// When startExpression returns false, nothing more is written for this node, although its
		// arguments were already passed on.
		if(! encoder.startExpression("coExpr", this)) return;
		if(type != null) encoder.writeAttribute("type", type.getTypename());
		encoder.writeAttribute("operator", operator.name());
		// Written with toString, the same text getConstantText shows.
		encoder.writeAttribute("op", constOperand.toString());
		for(Assignment assignment : argumentAssignments)
		{
			Expression argExpr= assignment.getSourceExpression();
			encoder.startElement("arg");
			encoder.writeArgRef(argExpr);
			encoder.endElement();
		}
		encoder.endElement();
	}

	@Override
	public String getSimpleName()
	{
		return getDisplayName();
	}

	@Override
	public SimpleType getValueType()
	{
		return type;
	}

	@Override
	public boolean isAssignable(Expression argExpr)
	{
		// Accepts only arguments whose type is a subtype of DECIMAL. Expressions with a null type
		// are rejected.
		ArgumentType argType= argExpr.getType();
		return argType != null && argType.isSubtype(SimpleTypes.DECIMAL);
	}

	@Override
	public boolean isOptional()
	{
		return true;
	}

	@Override
	public void logArgumentAssignments()
	{
		// Logs every existing argument as a created edge, then notifies views once.
		for(Assignment assignment : argumentAssignments)
			logChange(ChangeState.EDGE_CREATED, assignment);
		notifyViews();
	}
	
	@Override 
	public Collection<Assignment> getArgumentAssignments()
	{
		// Returns the live list. Changes made through it skip checkType and change logging.
		return argumentAssignments;
	}

	@Override
	public boolean addEdge(
		EdgeInterface newEdgeModel,
		NodeInterface sourceModel,
		NodeInterface targetModel)
	{
		// Only Assignment edges that target this node are accepted. The edge's endpoints are set
		// before it is appended, retyped and logged.
		if(!(newEdgeModel instanceof Assignment) || targetModel != this) return false;
		Assignment assignment= (Assignment)newEdgeModel;
		assignment.setSource(sourceModel);
		assignment.setTarget(targetModel);
		argumentAssignments.add(assignment);
		checkType();
		logChange(ChangeState.EDGE_CREATED, (GraphElementInterface)newEdgeModel);
		return true;
	}
	
	@Override
	public void removeContainedRelatedEdges(NodeInterface nodeModel, boolean considerChildren)
	{
		// Matches are collected first and removed afterwards because removeEdge changes
		// argumentAssignments during the loop. With considerChildren, nodeModel.contains decides a
		// match; otherwise an endpoint must be nodeModel itself.
		ArrayList<Assignment> toRemove= new ArrayList<Assignment>(20);
		for (Assignment assignment : argumentAssignments)
		{
			if (considerChildren)
			{
				if (nodeModel.contains(assignment.getSource()) ||
					nodeModel.contains(assignment.getTarget()))
				{
					toRemove.add(assignment);
				}

			}
			else if (nodeModel == assignment.getSource() || nodeModel == assignment.getTarget())
				toRemove.add(assignment);
		}
		for (Assignment assignment : toRemove)
			removeEdge(assignment);

		notifyViews();
	}

	@Override
	public boolean removeEdge(EdgeInterface edgeModel)
	{
		if(!(edgeModel instanceof Assignment)) return false;
		Assignment assignment= (Assignment)edgeModel;
		// Retyping and logging happen only when the assignment was actually in the list.
		if(argumentAssignments.remove(assignment))
		{
			checkType();
			logChange(ChangeState.EDGE_REMOVED, (GraphElementInterface)edgeModel);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean addNode(NodeInterface newNode, Point2D mousePoint, NodeInterface next)
	{
		// This expression accepts no child nodes.
		return false;
	}

	@Override
	public void logSubStructure()
	{
	}

	@Override
	public void getStructureInfo(ChangeInfo changeInfo)
	{
	}
}
