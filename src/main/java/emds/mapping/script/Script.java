/*
 * Pairs a script's raw text with its namespace bindings and a `Type` tag. `serialize` writes them
 * back as a statement element: a type attribute, then namespace declarations, then the text as
 * content.
 */
package emds.mapping.script;

import emds.mapping.MappingEncoder;
import emds.mapping.type.BasicNamespaceContext;

import javax.xml.stream.XMLStreamException;

public class Script 
{
	private Type type;
	private BasicNamespaceContext namespaces;
	private String text;
	
	public Script(Type type, BasicNamespaceContext namespaces, String text)
	{
		this.type = type;
		this.namespaces = namespaces;
		this.text = text;
	}
	
	public BasicNamespaceContext getNamespaces()
	{
		return namespaces;
	}
	
	public Type getType()
	{
		return type;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void serialize(MappingEncoder encoder) throws XMLStreamException
	{
		// The attribute and namespaces must be written before the text content, while the start
		// tag is still open.
		encoder.startElement("statement");
		encoder.writeAttribute("type", type.name());
		encoder.writeNamespaces(namespaces);
		encoder.writeTextContent(text);
		encoder.endElement();
	}
	
}
