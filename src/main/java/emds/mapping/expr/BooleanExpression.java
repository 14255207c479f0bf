/*
 * Base for expressions that always report BOOLEAN as their type, leaving evaluation and the other
 * Expression members to subclasses.
 */
package emds.mapping.expr;

import emds.mapping.MappingEncoder;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import javax.xml.stream.XMLStreamException;

public abstract class BooleanExpression  implements Expression
{
    @Override
    public SimpleType getType()
    {
        return SimpleTypes.BOOLEAN;
    }
    @Override
    public void serialize(MappingEncoder encoder) throws XMLStreamException
    {
    }

}
