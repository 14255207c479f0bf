/*
 * Node for one argument slot of a call. It keeps the owning call as its structural parent and
 * forwards name, text, type, assignability and optionality to the wrapped Parameter, so a
 * parameter rename shows up here at once.
 */
package emds.mapping.expr;

import emds.mapping.Parameter;
import emds.mapping.type.ValueDef;
import emds.ngraph.model.decl.StructuredElementInterface;
import emds.ngraph.model.nodes.TextModel;
import emds.util.type.ArgumentType;

import java.text.MessageFormat;

public class ArgumentDef extends TextModel implements ValueDef
{
    private StructuredElementInterface call;
    private Parameter par;
    
    public ArgumentDef(StructuredElementInterface call, Parameter par)
    {
        this.call = call;
        this.par = par;
        super.setStructParent(call);
    }

    @Override
    public ArgumentDef makeClone()
    {
        // The clone is a new slot that shares the same call and parameter objects.
        return new ArgumentDef(this.call, this.par);
    }
    
    public StructuredElementInterface getOwner()
    {
        return call;
    }

    public Parameter getParameter()
    {
        return par;
    }
    @Override
    public String getTextContent()
    {
        return par.getTextContent();
    }

    @Override
    public String getSimpleName()
    {
        return par.getSimpleName();
    }
    @Override
    public ArgumentType getValueType()
    {
        return par.getValueType();
    }
    @Override
    public String toString()
    {
        // Type first, then name: for a parameter named x the text is the type's string followed by
        // " Argument x".
        return MessageFormat.format("{1} Argument {0}", getSimpleName(), getValueType());
    }

    @Override
    public boolean isAssignable(Expression argExpr)
    {
        return par.isAssignable(argExpr);
    }

    @Override
    public boolean isOptional()
    {
        return par.isOptional();
    }
}
