/*
 * Walks a DOM tree for deserialization with a stack of frames, each holding an open element and
 * the last child consumed under it. getElement looks for a matching element after that child, so
 * repeated open and close calls with one name step through consecutive siblings; ArrayType reads
 * arrays this way. moveToFirstOccurence rewinds that cursor. deferOpen empties the stack so that
 * the next openElement lands on a given element instead.
 */
package emds.webservice.transformer;

import emds.epi.impl.util.XMLHelper;

import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMReader implements ObjectReader
{
	private String namespace;
	/**
	 * current is the open element; child is the last element consumed under it, or null when the
	 * search should start from the first child.
	 */
	private static class ReadStack
	{
		Element current;
		Element child;
		public ReadStack(Element current)
		{
			this.current=current;			
		}		
	}
	private Stack<ReadStack> stack=new Stack<DOMReader.ReadStack>();
	private Element defer=null;
	public DOMReader(String namespace, Document doc)
	{
		stack.push(new ReadStack(doc.getDocumentElement()));
		this.namespace=namespace;
	}
	public DOMReader(String namespace, Element element)
	{
		stack.push(new ReadStack(element));
		this.namespace=namespace;
	}
	
	/**
	 * Once an element is deferred, getElement returns it whatever name is asked, and the next
	 * openElement pushes it as the new bottom frame.
	 */
	public void deferOpen(Element element)
	{
		stack.clear();
		defer=element;
	}
	

	public void closeElement()
	{
		stack.pop();
	}

	/**
	 * Rewinds so the next getElement finds the first childName child: child is set to the nearest
	 * element before it, or null when it is the first element child.
	 */
	public boolean moveToFirstOccurence(String childName)
	{
		if(stack.isEmpty())
		{
			return false;
		}
        Element parent=(Element)stack.peek().current;
        Element firstChild=XMLHelper.getFirstChildElement(parent, new QName(namespace,childName));
        Element beforeChild=null;
        if(firstChild!=null)
        {
        	
        	Node previousSibling=firstChild;
        	while(previousSibling!=null)
        	{
        		previousSibling=previousSibling.getPreviousSibling();
        		if(previousSibling instanceof Element)
        		{
        			beforeChild=(Element)previousSibling;
        			break;
        		}
        	}
            stack.peek().child=beforeChild;
        	return true;
        }
        return false;
	}
	
	public Element getElement(String name)
	{
		if(defer!=null)
		{
			return defer;
		}
		// Searching from the last consumed child rather than from the parent is what lets a loop
		// of open and close calls advance through siblings.
		if(stack.peek().child!=null)
		{
			return XMLHelper.getNextSiblingElement(stack.peek().child, new QName(namespace,name));
		}
		return XMLHelper.getFirstChildElement(stack.peek().current, new QName(namespace,name));
	}
	
	public boolean hasElement(String name)
	{
        return getElement(name)!=null;
	}

	public void openElement(String name)
	{
		Element nextElement=getElement(name);
		if(defer==null)
		{
		    // Records the opened element as consumed in the parent frame; a deferred element has
		    // no parent frame, because deferOpen cleared the stack.
		    stack.peek().child=nextElement;
		}
		defer=null;
		stack.push(new ReadStack(nextElement));
	}

	@Override
	public String getAttribute(String attributeName)
	{
		return stack.peek().current.getAttribute(attributeName);
	}
	
	@Override
	public String readContent()
	{
		return XMLHelper.getTextContent(stack.peek().current);
	}

	@Override
	public String getPath()
	{
		StringBuffer result=new StringBuffer();
		// Joins the local names of the open elements from bottom to top, for example
		// "invocation.best".
		for (int i=0;i<stack.size();i++)
		{
			if(result.length()>0)
			{
				result.append(".");
			}
			result.append(stack.get(i).current.getLocalName());
		}
		return result.toString();
	}
}
