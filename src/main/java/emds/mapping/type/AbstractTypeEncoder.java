/*
 * Base for writers that emit type definitions as XML Schema through the inherited serializer, with
 * `qualifyElements` set on construction. Its helpers turn a cardinality into minOccurs and
 * maxOccurs, and an attribute's default value into a default or fixed attribute.
 */
package emds.mapping.type;

import emds.epi.decl.modell.schema.SchemaSerializer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public abstract class AbstractTypeEncoder extends SchemaSerializer  implements Encoder 
{
	public AbstractTypeEncoder(XMLStreamWriter writer) throws XMLStreamException
	{
		super(writer);
		qualifyElements = true;
	}

	protected void writeCardinality(Cardinality cardinality) throws XMLStreamException
	{
		// A required single occurrence writes neither attribute and relies on the schema defaults.
		if ( cardinality.isOptional())
			writeAttribute( "minOccurs", 0);

		if ( cardinality.isMultiple())
			writeAttribute( "maxOccurs", "unbounded");
	}
	
	protected void writeDefaultValue( AttributeDef attributeDef) throws XMLStreamException
	{
		Object defaultValue = attributeDef.getDefaultValue();
		// An attribute without a default value writes nothing.
		if ( defaultValue == null)
			return;
 
		String strRepr = defaultValue.toString();
		String attrName = attributeDef.isFixed() ? "fixed" : "default";
		writeAttribute( attrName, strRepr);
	}
}
