package emds.mapping.proc;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Iterator;

import org.jaxen.JaxenException;
import org.jaxen.Navigator;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * A jaxen navigator over a mapping target document that creates the elements and attributes a path
 * names when they do not exist yet, so that a path can be used to write the target.
 */
public interface TargetNavigator extends Navigator
{
    /**
     * Selects the child elements with the given name; creates one if there is none.
     *
     * @param contextNode the parent element (other nodes have no children to select)
     * @return the existing children with the name, or the created one
     */
    public Iterator<Element> getChildAxisIterator(Object contextNode, String localName, String namespacePrefix,
        String namespaceURI) throws JaxenException;


    /**
     * Selects the attribute with the given name; creates it if it does not exist.
     *
     * @param contextNode the owner element (other nodes have no attributes)
     * @return the existing or created attribute
     */
    public Iterator<? extends Attr> getAttributeAxisIterator(Object contextNode, String localName,
        String namespacePrefix, String namespaceURI) throws JaxenException;


    /**
     * Appends the content (attributes, child elements, texts) of the source element to the target element.
     */
    public void copyContent(Element target, Element source) throws EpiBaseException;
}
