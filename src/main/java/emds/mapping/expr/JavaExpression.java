package emds.mapping.expr;

import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.FunctionDefinition;
import emds.mapping.MappingEncoder;
import emds.mapping.Parameter;
import emds.ngraph.model.decl.NodeInterface;
import emds.util.type.SimpleType;

import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * represents an expression computed by a function definition applied to arguments
 */
public class JavaExpression extends AbstractFunctionCall
{
    private FunctionDefinition functionDef;

    /**
     * normal constructor. Does not set a function nor any arguments
     */
    public JavaExpression() {
        // Leaves the function unset. getDescription and getMethodBody then return "", but remove,
        // setType, setNullable, parsing, checking and serializing dereference the function, so it
        // must be set first.
        super(null);
        functionDef = null;
    }

    /**
     * function constructor: creates an instance of {@code JavaExpression}
     * @param def the function definition to use
     */
    public JavaExpression(FunctionDefinition def) {
        super(def);
        functionDef = def;
    }

    @Override
    public FunctionDefinition getFunction() {
        return functionDef;
    }

    public void setFunction(FunctionDefinition def) {
        functionDef = def;
    }

    /** 
     * removes this java expression
     */
    public void remove() 
    {
        // A shared definition is left in place. Only an unshared one is removed together with this
        // expression.
        if (! functionDef.isShared())
            functionDef.remove();
    }
    
    @Override
    public String getDisplayName() {
        return getDescription();
    }
    
    @Override
    public String getDescription()
    {
        if (functionDef == null)
            return "";

        String desc = functionDef.getDescription();
        // Falls back to the body text when the description is null or empty.
        if ((desc == null) || (desc.length() == 0))
            desc = functionDef.getBodyText();
        return desc;
    }
    
    public void setDescription(String description) {
        if (functionDef != null)
            functionDef.setDescription(description);
    }
    

    public void setType(SimpleType type)
    {
        // Type changes on a shared definition are ignored without notice.
        if (functionDef.isShared())
            return;
        functionDef.setType(type);
    }

    public void setNullable(boolean mayReturnNull)
    {
        if (functionDef.isShared())
            return;
        functionDef.setNullable(mayReturnNull);
    }
    
    /**
     * queries the body of this java expression
     * @return the method body, the expression to compute the result of this {@code JavaExpression}
     */
    public String getMethodBody() {
        if (functionDef == null)
            return "";
        return functionDef.getBodyText();
    }

    /**
     * checks a candidate expression for syntax correctness.
     * @param text the body text to check
     * @throws SyntaxException if the text contains syntactic errors
     */
    public void checkExpression(String text) throws SyntaxException {
        functionDef.simpleCheck(text);
    }

    /**
     * parses the body of this java expression
     * @param text a candidate for the method body, the expression to compute the result of this {@code JavaExpression}
     * @throws SyntaxException if the text contains syntactic errors
     */
    public void parseExpression(String text) throws SyntaxException 
    {
        functionDef.parseBody(text);
    }
    
    /**
     * removes a parameter from the list of parameters (and its associated argument expression)
     */
    public boolean removeParameter(Parameter par)
    {
        // An already removed function counts as success with nothing to do. A shared one is
        // refused with false and left unchanged.
        if (functionDef.isRemoved())
            return true;
        if (functionDef.isShared())
            return false;
        
        String parameterName = par.getSimpleName();
        
        // The argument and its definition are dropped while the parameter is still known to the
        // function, since both lookups go through the parameter.
        removeArgument(parameterName);
        removeArgumentDef(getArgumentDef(par));
        functionDef.removeParameter(par);
        return true;
    }
    
    
    @Override
    public boolean removeNode(NodeInterface nodeModel)
    {
        // Only argument definitions can be removed through this path. Any other node is refused.
        if (nodeModel instanceof ArgumentDef)
        {
            ArgumentDef arg = (ArgumentDef) nodeModel;
            Parameter par = arg.getParameter();
            return removeParameter(par);
        }
        return false;
    }
    
    @Override
    public JavaExpression clone()
    {
        // Builds a fresh expression on the same function definition. The argument expressions of
        // this one are not copied here.
        JavaExpression result = new JavaExpression(functionDef);
        
        return result;
    }

    @Override
    public void serialize(MappingEncoder encoder) throws XMLStreamException
    {
        // declare arguments used
        List<Parameter> parameters = functionDef.getParameters();
        // Argument expressions are written before the complexExpr element, so each arg reference
        // below points at an expression already emitted. Parameters without an argument are
        // skipped in this pass.
        for (Parameter par : parameters)
        {
            String parameterName = par.getSimpleName();
            Expression argExpr = lookupArgument(parameterName);
            if (argExpr != null)
                argExpr.serialize(encoder);
        }

        if (! encoder.startExpression("complexExpr",this))
            return;  // already serialized
        encoder.writeAttribute("functionId",functionDef.getId());
        for (Parameter par : parameters)
        {
            String parameterName = par.getSimpleName();
            Expression argExpr = lookupArgument(parameterName);
            // Every parameter gets an arg element in parameter order, even when no argument
            // exists, in which case writeArgRef receives null.
            encoder.startElement("arg");
            encoder.writeArgRef(argExpr);
            encoder.endElement();
        }
        encoder.endElement();
    }
}
