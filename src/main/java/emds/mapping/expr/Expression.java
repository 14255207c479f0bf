/*
 * Contract for mapping expressions: evaluate to a value against structured content and a context,
 * report a type, serialize through an encoder, collect the source attributes read, and describe
 * themselves readably.
 */
package emds.mapping.expr;

import emds.mapping.MappingEncoder;
import emds.mapping.data.StructuredContent;
import emds.mapping.type.AttributeDef;
import emds.util.type.ArgumentType;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

public interface Expression {
    public Object evalToValue(StructuredContent source, MappingContext cleanup) throws Exception;
    public ArgumentType getType();
    public void serialize(MappingEncoder encoder) throws XMLStreamException;
    public void getSourceAttributes(Set<AttributeDef> result);
    public String getHumanReadableInfo();
}
