package emds.mapping.expr;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.message.Message;
import emds.mapping.AbstractNodeMapping;
import emds.mapping.Function;
import emds.mapping.MappingEncoder;
import emds.mapping.Parameter;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.jaxen.XPath;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.ValueDef;
import emds.ngraph.ChangeState;
import emds.ngraph.model.decl.EdgeInterface;
import emds.ngraph.model.decl.MappingEdgeInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.StructuredElementInterface;
import emds.util.LocalizedStringRepository;
import emds.util.type.ArgumentType;
import emds.util.type.ArgumentTypes;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.jaxen.JaxenException;

/**
 * An EditablePathExpression retrieves a set of nodes from a source tree via a path expression.
 * A path expression defines selection criteria with which to satisfy retrieval of
 * some data or other, based on data from a source node tree, referenced by a
 * (selection) path.<br>
 * Parameters for an XPath expression define the interface to the
 * calling environment. The evaluation may depend on parameter values,
 * which are passed as variables on call.<br>
 * Note: The result of an XPath expression may be either a set of XML nodes,
 * or a value.
 */
public final class EditablePathExpression extends AbstractCall implements
	Function, MappingEdgeInterface, ValueDef
{
	private static final SimpleType[] allowedTypes=
		{SimpleTypes.STRING, SimpleTypes.INT, SimpleTypes.LONG, SimpleTypes.DOUBLE,
		SimpleTypes.FLOAT, SimpleTypes.BOOLEAN
		};

	/**
	 * Get a list of SimpleTypes that are supported as XPath result types.
	 * 
	 * @return a list of SimpleTypes
	 */
	public static List<SimpleType> getXPathResultTypes()
	{
		List<SimpleType> result= new ArrayList<SimpleType>();
		for (SimpleType type : allowedTypes)
			result.add(type);
		return result;
	}

	private String displayText;								// The view presentation title of this XPath expression.
	private SimpleType resultType;					// The result type of this expression, null for node results
	private VisibleExpression rootNodeExpr;			// An Expression evaluating to the root node or message
	private String pathText;								// The selection path of this XPath expression.
	private BasicNamespaceContext expressionNamespaces;
	private List<Parameter> parameters= new ArrayList<>(4);
	private XPath xpath;

	/**
	 * Construct an instance of EditablePathExpression.
	 * 
	 * @param title - the presentation name of this instance
	 */
	public EditablePathExpression(String title)
	{
		super(null);
		expressionNamespaces= new BasicNamespaceContext();
		resultType= null;
		pathText= ".";
		if(title != null && title.length() > 0) displayText= title;
	}
	
	@Override
	public void writeInfo(StringBuilder builder)
	{
		builder.append(pathText);
	}

	@Override
	public EditablePathExpression getFunction()
	{
		return this;
	}

	@Override
	public boolean isNullable()
	{
		return false;
	}
	
	@Override
	public EditablePathExpression makeClone()
	{
		BasicNamespaceContext newNamespaces= expressionNamespaces.clone();
		EditablePathExpression cloned= new EditablePathExpression(displayText);
		cloned.setNamespaces(newNamespaces);
		cloned.setType(resultType);
		cloned.rootNodeExpr= rootNodeExpr;
		cloned.setXPath(pathText);

		for(Parameter par : parameters)
		{
			Parameter param= par.makeClone();
			cloned.addParameter(param);
		}
		return cloned;
	}

	/**
	 * Associate an Expression with this instance, which evaluates to a node value.
	 * A null value breaks the association with the rootNodeExpression.
	 * 
	 * @param rootNodeExpr - the rootNode evaluating expression or null
	 */
	public void setRootNodeExpr(VisibleExpression rootNodeExpr)
	{
		this.rootNodeExpr= rootNodeExpr;
	}

	/**
	 * Regain the parsed XPath's path text.
	 * 
	 * @return The XPath expression text.
	 */
	public String getPathText()
	{
		return pathText;
	}

	/**
	 * Associate the given path text with this instance (no parsing).
	 * The pathText becomes the presentation title of this instance,
	 * if the displayText were not set previously.
	 * 
	 * @param pathText - a path selection expression
	 */
	public void setXPath(String pathText)
	{
		this.pathText= pathText;
		this.xpath= null;
	}

	/**
	 * Parse the given pathText and set or change this instance's pathText.
	 * 
	 * @param pathText - a path selection expression
	 * @throws JaxenException in case of a syntax or type error.
	 */
	public void parseXPath(String pathText) throws JaxenException
	{
			this.xpath= new XPath(pathText);
			this.pathText= this.xpath.toString();
	}

	/**
	 * Get the set of namespaces utilized for this XPath expression.
	 * 
	 * @return the set of BasicNamespaceContext.
	 */
	public BasicNamespaceContext getExpressionNamespaces()
	{
		return expressionNamespaces;
	}

	/**
	 * Set the set of namespaces to be utilized for this XPath expression.
	 * 
	 * @param namespaces the set of BasicNamespaceContext.
	 */
	public void setNamespaces(BasicNamespaceContext namespaces)
	{
		this.expressionNamespaces= namespaces;
	}

	/**
	 * Set or change this instance's result type from this expression.
	 * 
	 * @param type - the result type, or null for DOM traversal.
	 */
	public void setType(SimpleType type)
	{
		this.resultType= type;
	}

	/**
	 * Get the result type of this expression
	 * 
	 * @return the resultType (may be null - DOM traversal).
	 */
	@Override
	public SimpleType getType()
	{
		return this.resultType;
	}

	/**
	 * Insert a new Parameter to the list of parameters and update the associated ArgumentDef. 
	 * 
	 * @param index - position of the new ArgumentDef
	 * @param par - the new Parameter 
	 * @return the new ArgumentDef
	 */
	public ArgumentDef insertParameter(int index, Parameter par)
	{
		parameters.add(index, par);
		return addArgumentDef(index, par);
	}

	/**
	 * Add a new Parameter and update the associated ArgumentDef
	 * 
	 * @param par - the new Parameter to be added
	 */
	public void addParameter(Parameter par)
	{
		parameters.add(par);
		addArgumentDef(par);
	}

	/**
	 * Remove the given Parameter and its associated assignment to an argument
	 * defining node
	 * 
	 * @param parameter - The Parameter to be removed
	 */
	@Override
	public void removeParameter(Parameter parameter)
	{
		int index= getPositionof(parameter);
		removeParameter(index, parameter);
	}

	/**
	 * Remove the indexed Parameter and its associated assignment to an argument
	 * defining node
	 * 
	 * @param index - the index of the Parameter to be removed
	 */
	public void removeParameter(int index)
	{
		if(index < 0) return;

		Parameter parameter= parameters.get(index);
		removeParameter(index, parameter);
	}

	/**
	 * Remove and log the given Parameter and its associated assignment to an argument
	 * defining node.
	 * 
	 * @param index - the index of the Parameter to be removed
	 * @param parameter - the Parameter to be removed
	 */
	private void removeParameter(int index, Parameter parameter)
	{
		removeArgument(parameter.getSimpleName());
		ArgumentDef argDef= removeArgumentDef(index);
		parameters.remove(index);
		logChange(ChangeState.NODE_REMOVED, argDef);
	}

	/**
	 * Return the number of Parameters, the associated expressions has.
	 * 
	 * @return the number of Parameters, or 0 if no parameters.
	 */
	@Override
	public int getParameterCount()
	{
		return parameters.size();
	}

	/**
	 * Get the position/index of the given Parameter within the parameter list.
	 */
	@Override
	public int getPositionof(Parameter par)
	{
		return parameters.indexOf(par);
	}

	/**
	 * Get the N-th Parameter of the associated expression.
	 * 
	 * @param index - the 0-based position of the desired parameter
	 * @return the matching Parameter, or null.
	 */
	@Override
	public Parameter getParameter(int index)
	{
		if(index >= parameters.size()) return null;
		return parameters.get(index);
	}

	/**
	 * Get the list of Parameters of the associated expression.
	 * 
	 * @return a List of parameters (may be empty but not null).
	 */
	@Override
	public List<Parameter> getParameters()
	{
		return parameters;
	}

	/**
	 * Get this GraphElement's type identfying content.
	 *
	 * Implementation details:<br>
	 * For EditablePathExpression, the type identifying element is the
	 * display name.
	 *  
	 * @return this GraphElement's type identfying String value.
	 */
	@Override
	public final String getTextContent()
	{
		return getDisplayName();
	}

	/**
	 * Get the simple presentation name of this GraphElement: the display text
	 * if set, otherwise the path text.
	 * 
	 * @return the GraphElement's simple name.
	 */
	@Override
	public String getDisplayName()
	{
		if(displayText == null) return this.pathText;
		return this.displayText;
	}

	/**
	 * Set the display name of this GraphElement.
	 * 
	 * @param text - the new display name.
	 */
	public void setDisplayName(String text)
	{
		displayText = text;
	}

	/**
	 * Generates and returns the result of this expression, which may be
	 * null, a single value or a list of values.<br>
	 * Null is returned if the root node or any argument evaluates to null.
	 * @param source - the current source context
	 * @param context - the mapping context
	 * @return the evaluation result
	 * @throws Exception if anything goes wrong
	 */
	@Override
	public Object evalToValue(StructuredContent source, MappingContext context)
		throws Exception
	{
		if(this.xpath == null) this.xpath= new XPath(this.pathText);

		Object rootValue= null;
		boolean nullEncountered= false;

		if(rootNodeExpr != null)
		{
			rootValue= rootNodeExpr.evalToValue(source, context);
			nullEncountered= (rootValue == null);
		}

		if(! parameters.isEmpty())
		{
			Map<String,Object> argumentValues= new HashMap<>();			
			for(Parameter parameter : parameters)
			{
				String parameterName= parameter.getSimpleName();
				Expression argExpr= lookupArgument(parameterName);
				if(argExpr == null) continue;

				Object value= argExpr.evalToValue(source, context);
				if(value == null) nullEncountered= true;
				argumentValues.put(parameterName, value);
			}
			context.setXPathArgumentValues(argumentValues);
		}
		if(nullEncountered) return null;

		context.setNamespaceContext(expressionNamespaces);
		try
		{
			StructuredNode node= null;
			if(rootValue!= null)
			{
				if(rootValue instanceof StructuredNode)
					node= (StructuredNode)rootValue;
				else if(rootValue instanceof Message)
					node= context.getOrOpenContent((Message)rootValue);
				else throw new ConfigurationException(LocalizedStringRepository.get("exception.xpath_needs_a_message_to_work_on")); 
			}
			else node= (StructuredNode)source;

			this.xpath.setMappingContext(context);
			if(resultType == null)
				return this.xpath.evaluate(node);
			if(resultType == SimpleTypes.STRING)
				return this.xpath.stringValueOf(node);
			if(resultType == SimpleTypes.BOOLEAN)
				return this.xpath.booleanValueOf(node);
			if(resultType.isSubtype(SimpleTypes.INTEGER))
			{
				Long result= this.xpath.integralValueOf(node);
				return resultType.cast(result);
			}
			if(resultType.isSubtype(SimpleTypes.DOUBLE))
			{
				Number result= this.xpath.numberValueOf(node);
				return resultType.cast(result);
			}
			if(resultType.isSubtype(SimpleTypes.DECIMAL))
			{
				BigDecimal result= this.xpath.decimalValueOf(node);
				return resultType.cast(result);
			}
			String text= this.xpath.stringValueOf(node);
			return resultType.cast(text);
		}
		finally { context.removeXPathArgumentValues();}
	}

	@SuppressWarnings("hiding")
	@Override public void serialize(MappingEncoder encoder) throws XMLStreamException
	{
		if(rootNodeExpr != null)
			rootNodeExpr.serialize(encoder);
		
		for(Parameter par : parameters)
		{
			String parameterName= par.getSimpleName();
			Expression argExpr= lookupArgument(parameterName);
			if(argExpr != null) argExpr.serialize(encoder);
		}
		
		if(! encoder.startExpression("pathExpr", this)) return;
		encoder.writeNamespaces(getExpressionNamespaces());
		
		if(resultType != null)
			encoder.writeAttribute("type", resultType.getTypename());
		if(	displayText != null &&
			displayText.length() > 0 && ! displayText.equals(pathText))
		{
			encoder.writeAttribute("title", displayText);
		}
		
		if(rootNodeExpr != null)
		{
			encoder.startElement("rootNode");
			encoder.writeArgRef(rootNodeExpr);
			encoder.endElement();
		}

		for(Parameter par : parameters)
		{
			String parameterName= par.getSimpleName();
			ArgumentType type= par.getValueType();
			encoder.startElement("arg");
			encoder.writeAttribute("name", parameterName);
			encoder.writeAttribute("type", type.getTypename());
			encoder.writeAttribute("opt", par.isOptional());
			Expression argExpr= lookupArgument(parameterName);
			encoder.writeArgRef(argExpr);
			encoder.endElement();
		}
		encoder.writeTextContent(this.pathText);
		
		encoder.endElement();
	}
	
	/**
	 * Add the given edge. If the edge is this instance itself, it denotes the
	 * root node assignment, which is only logged; other edges are handled
	 * by the superclass.
	 * @param newEdgeModel - an edge between a source node and this expression.
	 * @param sourceModel - the source of the newEdgeModel
	 * @param targetModel - the target for the newEdgeModel
	 */
	@Override
	public boolean addEdge(EdgeInterface newEdgeModel,
		NodeInterface sourceModel, NodeInterface targetModel)
	{
		if(newEdgeModel == this)
		{
			logChange(ChangeState.EDGE_CREATED, this);
			return true;
		}
		return super.addEdge(newEdgeModel, sourceModel, targetModel);
	}
	
	/**
	 * Remove the root node association and log the change.
	 */
	public void removeRootNodeAssignment()
	{
		logChange(ChangeState.EDGE_REMOVED, this);
		rootNodeExpr= null;
	}

	/**
	 * Remove the given edge. If the edge is this instance itself, the root node
	 * association is removed; other edges are handled by the superclass.
	 * 
	 * @param edgeModel - a denotation of the relation between a source expression
	 * and this target expression.
	 */
	@Override
	public boolean removeEdge(EdgeInterface edgeModel)
	{
		if(edgeModel == this)
		{
			removeRootNodeAssignment();
			return true;
		}
		return super.removeEdge(edgeModel);
	}

	@Override
	public void getSourceAttributes(Set<AttributeDef> result)
	{
		if(rootNodeExpr != null) rootNodeExpr.getSourceAttributes(result);
		super.getSourceAttributes(result);
	}
	
	@Override
	public void logArgumentAssignments()
	{
		logChange(ChangeState.EDGE_CREATED, this);
		super.logArgumentAssignments();
	}
	
	@Override
	public void removeContainedRelatedEdges(NodeInterface nodeModel, boolean considerChildren)
	{
		if(rootNodeExpr != null)
		{
			if(considerChildren)
			{
				if(nodeModel.contains(rootNodeExpr))
				{
					removeRootNodeAssignment();
					notifyViews();
				}
			}
			else
			{
				if(nodeModel == rootNodeExpr)
				{
					removeRootNodeAssignment();
					notifyViews();
				}
			}
		}
		super.removeContainedRelatedEdges(nodeModel, considerChildren);
	}

	/**
	 * Get the source of the source assignment or this GraphElement's parent.
	 * If the rootNodeExpression is set, the value retrieved from this Expression
	 * is the root of the XPath traversal. If there is no rootNode expression specified,
	 * the Mapping's source value from which this XPath expression is called serves as
	 * the root of the traversal.
	 */
	@Override
	public NodeInterface getSource()
	{
		StructuredElementInterface parent= getStructParent();
		AbstractNodeMapping nodeMapping= (AbstractNodeMapping)parent;
		return rootNodeExpr == null ? nodeMapping.getSource() : rootNodeExpr; 
	}

	/**
	 * Get the target of the source assignment.
	 */
	@Override
	public NodeInterface getTarget()
	{
		return this;
	}

	/**
	 * The source is derived from the root node expression or the parent mapping;
	 * setting it is ignored.
	 */
	@Override
	public void setSource(NodeInterface model)
	{
	}

	/**
	 * The target is always this instance; setting it is ignored.
	 */
	@Override
	public void setTarget(NodeInterface model)
	{
	}

	public boolean hasFilter()
	{
		return false;
	}
	
	@Override
	public String getSimpleName()
	{
		return getDisplayName();
	}
	
	@Override
	public ArgumentType getValueType()
	{
		return ArgumentTypes.MESSAGE;
	}
	
	@Override
	public boolean isAssignable(Expression argExpr)
	{
		return argExpr.getType() == ArgumentTypes.MESSAGE;
	}

	@Override
	public boolean isOptional()
	{
		return false;
	}

	@Override
	public String getHumanReadableInfo()
	{
		return this.getPathText();
	}
}
