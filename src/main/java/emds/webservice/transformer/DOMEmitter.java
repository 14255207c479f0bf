/*
 * Builds an in-memory DOM document from a sequence of writer calls, keeping a stack of open
 * elements so that each new element becomes a child of the innermost open one. Calls must be
 * balanced. Content and attributes go to the top of the stack, so writing them while no element is
 * open throws EmptyStackException.
 */
package emds.webservice.transformer;

import emds.epi.impl.util.XMLHelper;
import emds.webservice.factory.WSException;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class DOMEmitter implements ObjectWriter
{
	private String namespace;
	private String prefix;
	public Document document;
	public Stack<Element> elementStack=new Stack<Element>();

	public DOMEmitter(String namespace, String prefix)
	{
		this.namespace=namespace;
		this.prefix=prefix;
		document=XMLHelper.getDocumentBuilder().newDocument();
	}
	
	public Document getDocument()
	{
		return document;
	}
	
	public void closeElement() throws WSException
	{
		elementStack.pop();
	}

	public void createElement(String name) throws WSException
	{
		Element element=document.createElementNS(namespace, prefix+":"+name);
		if(prefix!=null) {
		    element=document.createElementNS(namespace, prefix+":"+name);
		}
		else {
		    element=document.createElement(name);
		}
		// The element created while the stack is empty becomes the document root; the DOM accepts
		// only one root element per document.
		if(elementStack.size()==0) {
			document.appendChild(element);
		}
		else {
	        elementStack.peek().appendChild(element);
		}
		// Pushing the new element makes it the target of later content, attributes and children
		// until closeElement pops it.
		elementStack.push(element);
	}
	
	public void writeContent(String data) throws WSException
	{
	    if(data!=null) {
		    Text el=(Text)document.createTextNode(data);
		    elementStack.peek().appendChild(el);
	    }
	}
	
	
	
	public void writeAttribute(String name, String value) throws WSException
	{
		elementStack.peek().setAttribute(name, value);
	}


	@Override
	public String getPathToRoot()
	{
		String path="";
		// Joins local names from the root to the innermost element, so an open invocation element
		// holding an open hallo element gives "invocation.hallo".
		for (int i=0;i<elementStack.size();i++)
		{
			if(i>0)
			{
				path+=".";
			}
			path+=elementStack.get(i).getLocalName();			
		}
		return path;
	}
	
}
