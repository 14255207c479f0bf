/*
 * A Jaxen navigator over the typed target tree that creates nodes while it resolves paths. When an
 * attribute or child step finds nothing on an element, the missing node is created and returned,
 * so evaluating a path against the target builds that path. A document node yields its root
 * element only when the name matches, and no root is ever created. copyContent copies a source DOM
 * element into a typed target element: first its attributes, then its text, CDATA and element
 * children, recursing into each element and appending through the target's NodeListInterface.
 */
package emds.mapping.proc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.proc.target.NodeListInterface;
import emds.mapping.proc.target.TypedAttrNode;
import emds.mapping.proc.target.TypedDocument;
import emds.mapping.proc.target.TypedElementNode;
import emds.util.LocalizedStringRepository;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.jaxen.JaxenConstants;
import org.jaxen.JaxenException;
import org.jaxen.util.SingleObjectIterator;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TypedTargetNavigator extends TypedSelectNavigator implements TargetNavigator
{
    private static final long serialVersionUID = 1L;

    /**
     * The cast is unchecked, so contextNode must be a TypedElementNode; a DOMException from
     * insertChild is rewrapped as JaxenException so that path evaluation can report it.
     */
    public Element createChild(Element contextNode, String namespace, String localName) throws JaxenException
    {
        TypedElementNode element = (TypedElementNode) contextNode;
        try
        {
            return element.insertChild(namespace, localName);
        }
        catch(DOMException e)
        {
            throw new JaxenException("could not create child element", e);
        }
    } // end of createChild()

    
    /**
     * Returns at most one attribute. An existing attribute matched by namespace, local name and
     * prefix is used first; otherwise one comes from getOrCreateAttributeNode, keyed by namespace
     * and local name only, so an element never yields an empty result. A non-element gets the
     * empty iterator.
     */
    @Override
	public Iterator<TypedAttrNode> getAttributeAxisIterator(Object contextNode, String localName, String namespacePrefix, String namespaceURI)
    {
        if (isElement(contextNode))
        {
            TypedElementNode element = (TypedElementNode) contextNode;
            QName name = new QName(namespaceURI, localName, namespacePrefix);
            TypedAttrNode attr = element.getAttributeNode(name);
            if (attr == null)
            	attr = element.getOrCreateAttributeNode(namespaceURI, localName);
            
            return new SingleObjectIterator(attr);
        }

        return JaxenConstants.EMPTY_ITERATOR;
    }



	/**
	 * For an element, returns all matching child elements and creates one when none exists, so a
	 * child step on the target always yields at least one element. For the document, yields the
	 * root only if its QName equals the requested name; QName equality compares namespace URI and
	 * local part and ignores the prefix.
	 */
	@Override
	public Iterator<Element> getChildAxisIterator(Object contextNode,
			String localName, String namespacePrefix, String namespaceURI)
			throws JaxenException
	{
		if (isElement(contextNode))
		{
			TypedElementNode element = (TypedElementNode) contextNode;
			List<Element> children = element.getChildElements(namespaceURI, localName);
			// The new child is added to the list that getChildElements just returned, so that list
			// has to accept add.
			if (children.isEmpty())
				children.add(createChild(element, namespaceURI, localName));
	
			return children.iterator();
		}
	
		if (isDocument(contextNode))
		{
			TypedDocument document = (TypedDocument) contextNode;
			TypedElementNode rootElement = document.getDocumentElement();
			QName name = new QName(namespaceURI, localName, namespacePrefix);
			if (name.equals(rootElement.getQName()))
	            return new SingleObjectIterator(rootElement);
		}
	
	    return JaxenConstants.EMPTY_ITERATOR;
	}

	/**
	 * The cast requires the target to be a TypedElementNode, while the source may be any DOM
	 * Element.
	 */
	@Override
	public void copyContent(Element targetElement, Element sourceElement) throws EpiBaseException
	{
		copyContent((TypedElementNode)targetElement, sourceElement);
	}


    private void copyContent(TypedElementNode targetElement, Element sourceElement) throws EpiBaseException
    {
    	// Attributes are copied before children, by namespace URI, qualified node name and value;
    	// setAttributeNS on the typed target decides how each one is stored.
    	NamedNodeMap attrmap = sourceElement.getAttributes();

    	int attrCount = attrmap.getLength();
    	for (int idx = 0; idx < attrCount; idx++)
    	{
    		Node attr = attrmap.item(idx);
    		targetElement.setAttributeNS(attr.getNamespaceURI(), attr.getNodeName(), attr.getNodeValue());
    	}

    	TypedElementNode newChild;

    	// Children go through the typed child list so that each lands in the sequence its type
    	// allows; appendTypedElement throws DOMException when the target's definition has no place
    	// for that name at the end.
    	NodeListInterface targetNodes = (NodeListInterface)targetElement.getChildNodes();

    	// Typed sources are walked by index over getChildNodes, and plain DOM sources by sibling
    	// links.
    	if (sourceElement instanceof TypedElementNode)
    	{
    		NodeList children = sourceElement.getChildNodes();
    		int childCount = children.getLength();
    		for (int idx = 0; idx < childCount; idx++)
    		{
    			Node node = children.item(idx);
    			int nodeType = node.getNodeType();

    			switch (nodeType)
    			{
    			case Node.ELEMENT_NODE:
    			{
    				newChild = targetNodes.appendTypedElement(node.getNamespaceURI(), node.getLocalName());
    				copyContent(newChild, (Element)node);
    				break;
    			}

    			case Node.TEXT_NODE:
    			{
    				targetNodes.appendText(node.getTextContent());
    				break;
    			}

    			case Node.CDATA_SECTION_NODE:
    			{
    				targetNodes.appendCData(node.getTextContent());
    				break;
    			}

    			// Comments, processing instructions and any other node kinds abort the whole copy;
    			// the localized message receives the node name (for example "#comment") as its
    			// only argument.
    			default:
    			{
    				String errmsg = LocalizedStringRepository.get("exception.content_copy_currently_doesn't_support_dom_nodes_of_type_{0}",
                                                                  new Object[]{node.getNodeName()});
    				throw new TechnicalException(errmsg, false);
    			}
    			}
    		}
    	}
    	else
    	{
    		for (Node node = sourceElement.getFirstChild(); node != null; node = node.getNextSibling())
    		{
    			int nodeType = node.getNodeType();

    			switch (nodeType)
    			{
    			case Node.ELEMENT_NODE:
    			{
    				// Elements from a DOM built without namespace support have a null local name,
    				// so the node name is used instead.
    				String ln = node.getLocalName();
    				if (ln == null)
    					ln = node.getNodeName();

    				newChild = targetNodes.appendTypedElement(node.getNamespaceURI(), ln);
    				copyContent(newChild, (Element)node);
    				break;
    			}

    			case Node.TEXT_NODE:
    			{
    				targetNodes.appendText(node.getTextContent());
    				break;
    			}

    			case Node.CDATA_SECTION_NODE:
    			{
    				targetNodes.appendCData(node.getTextContent());
    				break;
    			}

    			default:
    			{
    				String errmsg = LocalizedStringRepository.get("exception.content_copy_currently_doesn't_support_dom_nodes_of_type_{0}",
                                                                  new Object[]{node.getNodeName()});
    				throw new TechnicalException(errmsg, false);
    			}
    			}
    		}
    	}

    }
    
} // end of TypedTargetNavigator
