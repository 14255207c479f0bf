/*
 * Abstracts the output side of serialization so that types can emit nested elements, text and
 * attributes without knowing whether a DOM tree or an XML stream receives them; each createElement
 * needs a matching closeElement.
 */
package emds.webservice.transformer;

import emds.webservice.factory.WSException;

public interface ObjectWriter
{
	public void createElement(String name) throws WSException;
	public void writeContent(String data) throws WSException;
	public void writeAttribute(String name, String value) throws WSException;
	public void closeElement() throws WSException;
	public String getPathToRoot();
}
