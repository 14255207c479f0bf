package emds.mapping.proc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.jaxen.JaxenConstants;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.util.SingleObjectIterator;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class implements a navigator, which knows how to handle the
 * various target situations
 * <li>
 * <ul>The target element doen not exist, neither within the document nor within the context.</ul>
 * <ul>The target element exists within the context.</ul>
 * <ul>The target element exists within an array in the context.</ul>
 * </li>
 *
 */
public class DomTargetNavigator extends DocumentNavigator implements TargetNavigator {

   /** This class is serializable like the parent class */
   private static final long serialVersionUID = 1L;

   /** Namespace context required for copying attributes into existing elements */
   private BasicNamespaceContext namespaces;

   /**
    * Construct this navigator with a given namespace context 
    * @param namespaces Source of namespace information
    */
   public DomTargetNavigator(BasicNamespaceContext namespaces) { 
      this.namespaces = namespaces;
   }

   /**
    * Return an iterator over all elements with the given name and namespace.
    * If the given ns-aware name does not exist, then an empty element with the
    * given name is created and added to the context node. In this case an
    * iterator over this element is returned.
    * @param contextNode Element, where the target may exist
    * @param localName Name of the target item 
    * @param namespaceURI Namespace of the target item 
    * @return Iterator over the selected target item
    */    
   public Iterator<Element> getChildAxisIterator(Object contextNode, String localName, String namespacePrefix, String namespaceURI) {
      // tolerate null contexts
      if (contextNode instanceof Element) {
         Element elemParent = (Element) contextNode;
         // With a namespace URI the tag name is prefix:localName, so a matching prefix has to be
         // supplied along with the URI.
         String tagName = getTagName(namespaceURI, localName, namespacePrefix);

         if(namespaceURI == null) {
            // Without a namespace URI, children are matched by local name only.
            Element first = XMLHelper.getFirstChildElement(elemParent, localName);
            if (first == null) {
               // create a new child element, since none was found
               Element newChild = createChild(elemParent, namespaceURI, tagName);
               // Navigation has a side effect here: a missing child is created and appended, so an
               // element context never yields an empty iterator.
               return new SingleObjectIterator(newChild);
            } else {
               // Iterate over all nodes with the given name and namespace
               return new Iterator<Element>() {
                  Element nextElement = first;
         
                  @Override
                  public boolean hasNext() {
                     return nextElement != null;
                  }
         
                  @Override
                  public Element next() {
                     Element result = nextElement;
                     // The following sibling is looked up when next is called, so hasNext reflects
                     // the siblings present at that moment.
                     nextElement = XMLHelper.getNextSiblingElement(nextElement, localName);
                     return result;
                  }
         
                  @Override
                  public void remove() {
                     // These iterators are read-only, so remove throws
                     // UnsupportedOperationException.
                     throw new UnsupportedOperationException("remove not implemented in dom node iterator");
                  }
               };
            }
         }
         else {
            QName qname = new QName(namespaceURI, localName, namespacePrefix);
            Element first = XMLHelper.getFirstChildElement(elemParent, qname );
            if (first == null) {
               // create a new child element, since none was found
               Element newChild = createChild(elemParent, namespaceURI, tagName);
               return new SingleObjectIterator(newChild);
            } else {
               // Iterate over all nodes with the given name and namespace
               return new Iterator<Element>() {
                  Element nextElement = first;
         
                  @Override
                  public boolean hasNext() {
                     return nextElement != null;
                  }
         
                  @Override
                  public Element next() {
                     Element result = nextElement;
                     nextElement = XMLHelper.getNextSiblingElement(nextElement, qname);
                     return result;
                  }
         
                  @Override
                  public void remove() {
                     throw new UnsupportedOperationException("remove not implemented in dom node iterator");
                  }
               };
            }
         }
      } else {
         // Non-element contexts, including null, yield no children and change nothing.
         return JaxenConstants.EMPTY_ITERATOR;
      }
   }

   public Iterator<Attr> getAttributeAxisIterator(Object contextNode, String localName, String namespacePrefix, String namespaceURI) {
     if (contextNode instanceof Element) {
         Element element = (Element) contextNode;
         Attr attr = null;
         if(namespaceURI == null) {
            attr = element.getAttributeNode(localName);
         }
         else {
            attr = element.getAttributeNodeNS(namespaceURI, localName);
         }
         // Like the child axis, this axis always yields exactly one attribute for an element and
         // creates it with an empty value when it is missing.
         if(attr == null) {
            attr = createAttribute(element, namespaceURI, localName, namespacePrefix);
         }

         return new SingleObjectIterator(attr);
     }
     else {
        return JaxenConstants.EMPTY_ITERATOR;
     }
   }
   
   public Attr createAttribute(Element contextNode, String namespaceURI, String localName, String prefix) {
      Element parentElement = contextNode;
      Document doc = parentElement.getOwnerDocument();
      Attr attr;
      if(namespaceURI == null) {
         attr = doc.createAttribute(localName);
      }
      else {
         // A qualified name is built only for a non-empty prefix; otherwise the attribute keeps
         // the bare local name within its namespace.
         String tagName = (prefix != null && prefix.length() != 0) ?
               (prefix + ":" + localName) :
               localName;
         attr = doc.createAttributeNS(namespaceURI, tagName);
      }
      
      // setAttributeNode replaces an existing attribute of the same name on the element.
      parentElement.setAttributeNode(attr);
      
      return attr;
   }

   private String getTagName(String namespaceURI, String localName, String prefix) {
      if(namespaceURI == null) {
         return localName;
      }
      else {
         return prefix + ':' + localName;
      }
   }

   /**
    * Create a new child element within a dom tree and return that element as the result of the call.
    * This method tries to implement the same semantics as {@link DomTargetNavigator#getChildAxisIterator()},
    * so that the new child is properly created and also returned as the result of the call.
    * @param contextNode The context, where the element should be created.
    * @param namespaceURI The namespace of the new element
    * @param tagName The name of the new element. This name must be null or has to conform to the namespace prefix
    * @return The created element
    */
   public Element createChild(Element contextNode, String namespaceURI, String tagName) {
      // The new element is always appended as the last child of contextNode.
      Element parentElement = contextNode; // where it gets inserted
      Document doc = parentElement.getOwnerDocument();
      Element newChild = null;

      // create the element
      if(namespaceURI == null) {
         newChild = doc.createElement(tagName);
      }
      newChild = doc.createElementNS(namespaceURI, tagName);

      // append the element to the parent
      parentElement.appendChild(newChild);

      return newChild;
   }

   @Override
   public void copyContent(Element target, Element source) throws EpiBaseException {
      // The navigator's own namespace context is used so that unprefixed copies can receive the
      // prefix registered for their URI.
      copyContent(target.getOwnerDocument(), target, source, namespaces);
   }
   
   /**
    * This method appends all content of <code>source</code> to the element <code>target</code>.
    * Here the content consists of all attributes, all nested xml nodes and all text items.
    * This method is required to copy content for a nillable, but actually nil element to its new target.
    * 
    * @param doc Document, where the elements have to be inserted.
    * @param target The target element 
    * @param source The source element. 
    * @param namespaces Source of namespace information needed for handling attributes
    * @throws EpiBaseException
    */
   public static void copyContent(Document doc, Element target, Element source, BasicNamespaceContext namespaces) throws EpiBaseException {
      // append all attributes 
      NamedNodeMap attrmap = source.getAttributes();
      // Attributes are copied first, then the children in document order. The existing content of
      // target is kept, and copied nodes are appended after it.
      int attrCount = attrmap.getLength();
      for(int idx = 0; idx < attrCount; idx++) {
         Node attr = attrmap.item(idx);
         copyAttribute(target, attr, namespaces);
      }
      

      // append all content
      for(Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
         // Only elements, text and CDATA are copied as children; comments, processing instructions
         // and entity references are dropped.
         short nodeType = child.getNodeType();
         if(nodeType == Node.ELEMENT_NODE) {
            // copying the child element is a recursive procedure
            Element element = (Element) child;
            String namespaceUri = element.getNamespaceURI();
            String tagName = element.getTagName();
            
            if(namespaceUri != null) {
               String prefix = element.getPrefix();
               // An unprefixed element in a namespace receives the prefix registered for its URI;
               // when none is registered, its original tag name is kept.
               if(prefix == null && namespaces != null) {
                  prefix = namespaces.getRealPrefix(namespaceUri);
                  if(prefix != null) {
                     String localName = element.getLocalName();
                     tagName = prefix + ':' + localName;
                  }
               }
            }
            
            // doc has to be the owner document of target, otherwise DOM's appendChild throws a
            // DOMException with WRONG_DOCUMENT_ERR.
            Element newChild = doc.createElementNS(namespaceUri, tagName);
            target.appendChild(newChild);
            copyContent(doc, newChild, element, namespaces);
         }
         else {
            if(nodeType == Node.TEXT_NODE) {
               String textContent = child.getTextContent();
               // Nodes are recreated in doc rather than moved, so the source tree is left as it
               // was.
               target.appendChild(doc.createTextNode(textContent));
            }
            else {
               if(nodeType == Node.CDATA_SECTION_NODE) {
                  String textContent = child.getTextContent();
                  target.appendChild(doc.createCDATASection(textContent));
               }
               else {
                  if(nodeType == Node.ATTRIBUTE_NODE) {
                     copyAttribute(target, child, namespaces);
                  }
               }
            }
         }
      }
   }
   
   /**
    * This method appends all content of <code>source</code> to the element <code>target</code>.
    * Here the content consists of all attributes, all nested xml nodes and all text items.
    * This method is required to copy content for a nillable, but actually nil element to its new target.
    * And to copy list and array values to nodes with another namespace.
    * 
    * @param doc Document, where the elements have to be inserted.
    * @param target The target element 
    * @param source The source element. 
    * @param inheritNs The namespace of the elements below <code>source</code> shall be overriden with this value
    * @param inheritedPrefix The prefix of the elements below <code>source</code> shall be overriden with this value
    * @throws EpiBaseException
    */
   public static void copyContent(Document doc, Element target, Element source, String inheritNs, String inheritedPrefix)
         throws EpiBaseException {
      // append all attributes 
      NamedNodeMap attrmap = source.getAttributes();
      int attrCount = attrmap.getLength();
      for(int idx = 0; idx < attrCount; idx++) {
         Node attr = attrmap.item(idx);
         // Attributes follow the same override as elements: namespaced ones are moved into
         // inheritNs under inheritedPrefix.
         copyAttribute(target, attr, inheritNs, inheritedPrefix);
      }
      
      // append all content
      for(Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
         short nodeType = child.getNodeType();
         if(nodeType == Node.ELEMENT_NODE) {
            // copying the child element is a recursive procedure
            Element element = (Element) child;
            // Every descendant element is moved into inheritNs with inheritedPrefix, whatever its
            // own namespace; e.g. b:item becomes p:item in inheritNs for prefix p.
            String namespaceUri = inheritNs;
            String localName = element.getLocalName();
            String tagName = inheritedPrefix + ':' + localName;
            
            Element newChild = doc.createElementNS(namespaceUri, tagName);
            target.appendChild(newChild);
            copyContent(doc, newChild, element, inheritNs, inheritedPrefix);
         }
         else {
            if(nodeType == Node.TEXT_NODE) {
               String textContent = child.getTextContent();
               target.appendChild(doc.createTextNode(textContent));
            }
            else {
               if(nodeType == Node.CDATA_SECTION_NODE) {
                  String textContent = child.getTextContent();
                  target.appendChild(doc.createCDATASection(textContent));
               }
               else {
                  if(nodeType == Node.ATTRIBUTE_NODE) {
                     copyAttribute(target, child, inheritNs, inheritedPrefix);
                  }
               }
            }
         }
      }
   }

   private static void copyAttribute(Element target, Node attr, BasicNamespaceContext namespaces) {
      String attrValue = attr.getNodeValue();
      String namespaceUri = attr.getNamespaceURI();
      String attrName = attr.getNodeName();
      
      // handle namespaces 
      if(namespaceUri != null) {
         String localName = attr.getLocalName();
         // Namespace declarations: a prefix that the context maps to "" takes the copied URI, so
         // later prefix lookups can resolve it.
         if(XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceUri)) {
            String declaredNs = (namespaces != null) ? namespaces.getNamespaceURI(localName) : null;
            if("".equals(declaredNs)) {
               // namespaces is non-null here, because declaredNs can only be "" when it was looked
               // up.
               namespaces.put(localName, attrValue);
            }
            
            // The default declaration keeps the name "xmlns"; every other declaration is written
            // as xmlns:prefix.
            if(!XMLConstants.XMLNS_ATTRIBUTE.equals(localName)) {
               attrName = XMLConstants.XMLNS_ATTRIBUTE + ':' + localName;
            } 
            target.setAttributeNS(namespaceUri, attrName, attrValue);
         }
         else {
            String prefix = attr.getPrefix();
            
            // correct a wrong namespace declaration.
            // Namespaces with a known uri get automatically the correct prefix.
            if(prefix == null && namespaces != null) {
               // An unprefixed attribute in a known namespace takes the prefix registered for that
               // URI.
               prefix = namespaces.getRealPrefix(namespaceUri);
            }
            
            if (prefix != null && !prefix.isEmpty()) {
               attrName = prefix + ':' + localName;
            }
            target.setAttributeNS(namespaceUri, attrName, attrValue);
         }
      }
      else {
         // Attributes without a namespace are copied by node name.
         target.setAttribute(attrName, attrValue);
      }
   }
   private static void copyAttribute(Element target, Node attr, String overrideNamespace, String prefix) {
      String attrValue = attr.getNodeValue();
      String namespaceUri = attr.getNamespaceURI();
      
      // handle namespaces 
      if(namespaceUri != null) {
         String localName = attr.getLocalName();
         String attrName = prefix + ':' + localName;
         // Namespaced attributes take overrideNamespace and prefix regardless of their own URI;
         // attributes without a namespace keep their name.
         target.setAttributeNS(overrideNamespace, attrName, attrValue);
      }
      else {
         target.setAttribute(attr.getNodeName(), attrValue);
      }
   }
}
