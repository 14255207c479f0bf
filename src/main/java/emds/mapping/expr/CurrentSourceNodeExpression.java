/*
 * Evaluates to the mapping context's current source node and ignores the given source content and
 * filter expression. It has a shared instance and serializes as the token $currentSourceNode in
 * both the text and the encoder form.
 */
package emds.mapping.expr;

import emds.mapping.MappingEncoder;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.jaxen.XPath;

import javax.xml.stream.XMLStreamException;

public class CurrentSourceNodeExpression extends AbstractNodeExpression
{
	/**
	 * Shared instance returned by getInstance.
	 */
	static CurrentSourceNodeExpression instance= new CurrentSourceNodeExpression();

	public static CurrentSourceNodeExpression getInstance()
	{
		return instance;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality is by reference only, so two separately constructed instances are never equal.
		return obj == this;
	}

	@Override
	public StructuredNode evalToNode(
		StructuredContent source, MappingContext context, XPath filterExpression) throws Exception
	{
		return context.getCurrentSource();
	}

	@Override
	public void serialize(StringBuilder output, boolean abbreviated)
	{
		output.append("$currentSourceNode");
	}
	@Override
	public void serialize(MappingEncoder encoder) throws XMLStreamException
	{
		encoder.writeTextContent("$currentSourceNode");
	}
}
