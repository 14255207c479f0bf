/*
 * Stands for the value that one parameter of an Invocation yields. At construction it registers
 * that invocation as its structural parent. It has no arguments and no source attributes. Its
 * name, text and type all come from the Parameter. At evaluation its value is whatever the
 * MappingContext returns when asked with this object, and it serializes as a result element naming
 * the parameter.
 */
package emds.mapping.expr;

import emds.mapping.Assignment;
import emds.mapping.Invocation;
import emds.mapping.MappingEncoder;
import emds.mapping.Parameter;
import emds.mapping.data.StructuredContent;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.ValueDef;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.nodes.TextModel;
import emds.util.type.ArgumentType;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * represents the value of a parameter of an invocation
 */
public class InvocationResult extends TextModel implements VisibleExpression
{
    private Invocation call;
    private Parameter par;

    public InvocationResult(Invocation call,Parameter par) {
        this.call = call;
        this.par = par;
        // Makes the invocation the structural parent, so this node sits under the call whose
        // parameter it reads.
        super.setStructParent(call);
    }

    @Override
    public GraphElementInterface makeClone()
    {
        // The copy refers to the same invocation and parameter, so its constructor parents it to
        // the same invocation.
        return new InvocationResult(call,par);
    }

    public Invocation getOwner() {
        return call;
    }

    public Parameter getParameter() {
        return par;
    }

    @Override
    public String getTextContent() {
        return par.getTextContent();
    }
    
    @Override
    public Collection<Assignment> getArgumentAssignments() {
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public String getDisplayName()
    {
        return par.getSimpleName();
    }

    @Override
    public ValueDef getTargetOfArgument(Expression argExpr) {
        return null;
    }

    @Override
    public void logArgumentAssignments()
    {
        // no arguments
    }

    @Override
    public Object evalToValue(StructuredContent source,MappingContext context)
    {
        // The lookup key is this instance itself, so the result depends on what the context holds
        // for exactly this object.
        return context.getInvocationResult(this);
    }

    @Override
    public void getSourceAttributes(Set<AttributeDef> result)
    {
        // nothing to find
    }

    @Override
    public ArgumentType getType() {
        return par.getValueType();
    }

    @Override
    public void serialize(MappingEncoder encoder) throws XMLStreamException
    {
        if (! encoder.startExpression("result",this))
            return;
        // Only the parameter's simple name is written, so a reader must find the invocation from
        // the surrounding serialized structure.
        encoder.writeAttribute("name",getDisplayName());
        encoder.endElement();
    }
    
    @Override
    public String getHumanReadableInfo()
    {
        return par.getSimpleName();
    }
}
