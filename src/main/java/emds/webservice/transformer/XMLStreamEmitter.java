/*
 * Adapts a StAX XMLStreamWriter to ObjectWriter by passing each call straight through and wrapping
 * any XMLStreamException in WSException. Elements are written with unqualified local names, and no
 * path is tracked, so error messages built from getPathToRoot carry an empty location.
 */
package emds.webservice.transformer;

import emds.webservice.factory.WSException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamEmitter implements ObjectWriter
{
	private XMLStreamWriter writer;

	public XMLStreamEmitter(XMLStreamWriter writer)
	{
		this.writer=writer;
	}
	
	@Override
	public void closeElement() throws WSException
	{
        try
        {
            writer.writeEndElement();
        }
        catch(XMLStreamException e)
        {
        	throw new WSException(e);
        }
	}

	@Override
	public void writeAttribute(String name, String value) throws WSException
	{
        try
        {
        	writer.writeAttribute(name, value);
        }
        catch(XMLStreamException e)
        {
        	throw new WSException(e);
        }
	}

	@Override
	public void createElement(String name) throws WSException
	{
        try
        {
        	// Only element-level events are written here; starting and ending the document is left
        	// to whoever supplied the writer.
        	writer.writeStartElement(name);
        }
        catch(XMLStreamException e)
        {
        	throw new WSException(e);
        }
	}

	@Override
	public void writeContent(String data) throws WSException
	{
        try
        {
        	writer.writeCharacters(data);
        }
        catch(XMLStreamException e)
        {
        	throw new WSException(e);
        }
	}

	@Override
	public String getPathToRoot()
	{
		return "";
	}
	
}
