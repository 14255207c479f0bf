/*
 * Binds a call to an AbstractFunction so it can run and be written out. Evaluation computes every
 * parameter's argument in parameter order and hands the values to the function as one array.
 * Serialization writes the argument expressions before the methodCall element that refers to them.
 * getHumanReadableInfo renders the call as readable text.
 */
package emds.mapping.expr;

import emds.mapping.AbstractFunction;
import emds.mapping.MappingEncoder;
import emds.mapping.Parameter;
import emds.mapping.data.StructuredContent;

import java.util.List;

import javax.xml.stream.XMLStreamException;

public abstract class AbstractFunctionCall extends AbstractCall
{
    public AbstractFunctionCall(AbstractFunction functionDef)
    {
        super(functionDef);
    }
    
    @Override
    public abstract AbstractFunctionCall clone();

    @Override
    public AbstractCall makeClone()
    {
        // Routes the graph clone request to the subclass's covariant clone.
        return clone();
    }
    
    @Override
    public abstract AbstractFunction getFunction();
    
    public String getDescription()
    {
        return getFunction().getDescription();
    }

    @Override
    public Object evalToValue(StructuredContent source, MappingContext context) throws Exception
    {
        AbstractFunction functionDef = getFunction();
        if (functionDef == null)
            return null;
  
        int parameterCount = functionDef.getParameterCount();
        // The array is sized by getParameterCount but filled by walking getParameters, so both
        // must agree on the count.
        Object[] parameterValues = new Object[parameterCount];
        int index = 0;
        for (Parameter parameter : functionDef.getParameters())
        {
            String parameterName = parameter.getSimpleName();
            // Every parameter needs an assigned argument here, since the looked-up expression is
            // evaluated directly.
            Expression argExpr = lookupArgument(parameterName);
            Object value = argExpr.evalToValue(source, context);

            parameterValues[index] = value;
            index++;
        }
        return functionDef.evalToValue(context, parameterValues);
    }

    @Override
    public void serialize(MappingEncoder encoder) throws XMLStreamException
    {
        AbstractFunction functionDef = getFunction();
        List<Parameter> parameters = functionDef.getParameters();
        for (Parameter par : parameters)
        {
            String parameterName = par.getSimpleName();
            Expression argExpr = lookupArgument(parameterName);
            // First pass: unassigned parameters are skipped, and each assigned argument expression
            // is written before the call element.
            if (argExpr != null)
                argExpr.serialize(encoder);
        }
        // If the encoder declines the element, the arguments written above stay in the output.
        if (!encoder.startExpression("methodCall", this))
            return;
            
        functionDef.serializeReference(encoder);
        // Second pass writes one arg element per parameter, including unassigned ones, whose
        // reference is then null.
        for (Parameter par : parameters)
        {
            String parameterName = par.getSimpleName();
            Expression argExpr = lookupArgument(parameterName);
            encoder.startElement("arg");
            encoder.writeArgRef(argExpr);
            encoder.endElement();
        }
        encoder.endElement();
    }
    
    // Name(Arg1,Arg2, ... ArgN)
    @Override
    public String getHumanReadableInfo()
    {
        StringBuilder builder = new StringBuilder(60);

        // Example: a readable name concat with arguments a and b yields concat(a,b), with no space
        // after the comma.
        builder.append(getFunction().getReadableMethodName());
        boolean needKomma = false;
        builder.append("(");
        for (Parameter parameter : getFunction().getParameters())
        {
            if (needKomma)
                builder.append(",");
            String parameterName = parameter.getSimpleName();
            Expression argExpr = lookupArgument(parameterName);
            builder.append(argExpr.getHumanReadableInfo());
            needKomma = true;
        }
        builder.append(")");
        return builder.toString();
    }
}
