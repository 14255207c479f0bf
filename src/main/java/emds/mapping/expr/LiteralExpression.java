/*
 * A constant leaf of an expression that holds a value and its SimpleType. Evaluation ignores both
 * the source and the context and returns the held value. The value comes either from casting text
 * through a given type or from a given object whose type is inferred. clone, parseLiteral and
 * setType all go back through the type's cast. Serialization writes a literal element carrying the
 * type name as an attribute and the value's string form as text.
 */
package emds.mapping.expr;

import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.Assignment;
import emds.mapping.MappingEncoder;
import emds.mapping.data.StructuredContent;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.ValueDef;
import emds.ngraph.model.nodes.TextModel;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * the leaf of an expression system
 */
public class LiteralExpression extends TextModel implements VisibleExpression
{

    private Object value;
    private SimpleType type;
    
    public LiteralExpression(SimpleType exprType,String text) {
        type = exprType;
        // A cast failure propagates here as-is, unlike parseLiteral, which turns it into a
        // SyntaxException.
        value = type.cast(text);
    }
    
    public LiteralExpression(Object value) {
        this.value = value;
        this.type = SimpleTypes.getType(value);
    }

    @Override
    public LiteralExpression clone()
    {
        // Rebuilds the literal from the value's string form. This needs a non-null value whose
        // toString the type can cast back; for example, an integer 42 becomes "42", which is then
        // cast again.
        return new LiteralExpression(type,value.toString());
    }

    @Override
    public LiteralExpression makeClone() {
        return clone();
    }

    @Override
    public String getTextContent() {
        return getDisplayName();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(60);
        builder.append(type);
        builder.append('(');
        builder.append(value);
        builder.append(')');
        return builder.toString();
    }

    public void parseLiteral(String text) throws SyntaxException 
    {
        try
        {
            // If the cast throws, the assignment never happens, so the previous value is kept.
            value = type.cast(text);
        }
        catch(Exception e)
        {
            throw new SyntaxException(LocalizedStringRepository.get("exception.invalid_value_of_type_{0}",
                    new Object[]{type}));
        }
    }

    @Override
    public Object evalToValue(StructuredContent source,MappingContext context) throws Exception
    {
        return value;
    }
    
    @Override
    public SimpleType getType() {
        return type;
    }

    public void setType(SimpleType newType)
    {
        try
        {
            // The old value is recast to the new type, and if that fails the type's default is
            // used. In either case the type changes afterwards.
            value = newType.cast(value);
        }
        catch(Exception e)
        {
            value = newType.getDefault();
        }
        type = newType;
    }
    
    @Override
    public void serialize(MappingEncoder encoder) throws XMLStreamException
    {
        if (! encoder.startExpression("literal", this))
            return;
            if (type != null)
                encoder.writeAttribute("type", type.getTypename());
            // Writes the value's string form, so the value must not be null here.
            encoder.writeTextContent(value.toString());
        encoder.endElement();
    }

    @Override
    public void getSourceAttributes(Set<AttributeDef> result)
    {
        // no source attributes for a literal
    }

    @Override
    public String getDisplayName()
    {
        // A null value is shown as an empty string.
        if (value == null)
            return "";
        return value.toString();
    }

    @Override
    public ValueDef getTargetOfArgument(Expression argExpr)
    {
        return null;
    }

    public Object getValue()
    {
        return value;
    }

    
    @Override
    public void logArgumentAssignments()
    {
        // no arguments
    }

    @Override
    public Collection<Assignment> getArgumentAssignments() {
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public String getHumanReadableInfo()
    {
        // String literals are quoted; for example, abc is shown as "abc". A null String shows the
        // word null, while a null value of any other type shows an empty string.
        if (type.equals(SimpleTypes.STRING))
            return (value != null) ? ("\"" + value.toString() + "\"") : "null";
        return (value != null) ? value.toString() : "";
    }
}
