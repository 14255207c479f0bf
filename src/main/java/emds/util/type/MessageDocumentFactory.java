package emds.util.type;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceDeclaration;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLAttributeDef;
import emds.mapping.type.XMLElementDef;

import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DOM Document factory.
 *
 */
public class MessageDocumentFactory
{
  private RootElementDef rootDef;

  private Document document;

  private Element root;

  /** The namespace context. */
  private BasicNamespaceContext namespaceContext;
  /**
   * This counter is never reset, so generated prefixes keep counting (ns1, ns2, ...) across
   * documents built by the same factory.
   */
  private int nsCnt;

  /**
   * The top of the stack receives new children, attributes and text. Every push through
   * createElement needs a matching closeElement.
   */
  private Stack<Element> elementStack = new Stack<>();

  /**
   * Set the document's namespace context and add the namespaces as attributes to the root element.
   *
   * @param namespaces
   */
  public void setNamespaceContext(BasicNamespaceContext namespaces)
  {
    // The root element must already exist, because the declarations are written onto it.
    this.namespaceContext = namespaces;
    for (NamespaceDeclaration decl: namespaces.getNamespacePairs())
    {
      String namespaceURI = decl.getNamespaceURI();
      String prefix = decl.getPrefix();
      // Example: prefix "" gives "xmlns" (the default namespace), and "tns" gives "xmlns:tns".
      String key = prefix.equals("") ? "xmlns" : "xmlns:" + prefix;
      this.root.setAttributeNS("http://www.w3.org/2000/xmlns/", key, namespaceURI);
    }
  }

  /**
   * Creates the root element.
   *
   * @param messageTypeName the qualified name of the root element to create
   */
  private void createRootElement(QName messageTypeName)
  {
    // This runs only once per document. createDocumentFromType sets root to null beforehand.
    if (this.root == null)
    {
      String localPart = messageTypeName.getLocalPart();
      String namespaceURI = messageTypeName.getNamespaceURI();
      if (namespaceURI != null && namespaceURI.length() > 0)
      {
        // default namespace present and element form qualified
        if (this.namespaceContext.hasDefaultNamespace() && this.rootDef.isElementFormQualified())
        {
          // what does the real prefix look like ?
          String prefix = this.namespaceContext.getRealPrefix(namespaceURI);
          if(prefix == null)
          {
            // Without a known prefix, the root is created unprefixed in its namespace.
            this.root = this.document.createElementNS(namespaceURI, localPart);
          }
          else
          {
            this.root = this.document.createElementNS(namespaceURI, prefix + ':' + localPart);
            this.root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespaceURI);
            this.namespaceContext.put(prefix, namespaceURI);
          }

          this.root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", this.namespaceContext.getDefaultNamespace());
        }
        else
        {
          // what does the real prefix look like ?
          String prefix = this.namespaceContext.getRealPrefix(namespaceURI);
          if(prefix == null)
          {
            // Fallback prefix used when the context has no real prefix for the root's namespace.
            prefix = "rns";  // construct a new prefix here !
          }

          this.namespaceContext.put(prefix, namespaceURI);
          this.root = this.document.createElementNS(namespaceURI, prefix + ':' + localPart);
          this.root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespaceURI);
        }
      }
      else
      {
        // A root with no namespace is created as a plain, non-namespace element.
        this.root = this.document.createElement(localPart);
      }
      this.document.appendChild(this.root);
      this.elementStack.push(this.root);
    }
  }

  /**
   * Return the prefixed name for the given qualified name.
   *
   * @param name the qualified name
   * @return the prefixed name, or the local name if there is no namespace
   */
  private String getPrefixedName(QName name)
  {
    String localPart = name.getLocalPart();
    String namespaceURI = name.getNamespaceURI();

    if("".equals(namespaceURI))
    {
      return localPart;
    }

    return getPrefixedName(namespaceURI, localPart);
  }

  /**
   * Creates a document from a message type.
   *
   * @param messageTypeTree
   * @return org.w3c.dom.Document
   */
  public Document createDocumentFromType(RootElementDef messageTypeTree)
  {
    this.rootDef = messageTypeTree;
    // Each call builds a fresh document, but nsCnt and the element stack carry over from earlier
    // calls.
    this.document = XMLHelper.getDocumentBuilder().newDocument();
    this.root = null;

    // set the namespace context from the message type
    this.namespaceContext = this.rootDef.getNamespaceContext();

    // The namespace context must be assigned first, because createRootElement reads it.
    createRootElement(this.rootDef.getName());

    // This runs after the root exists. setAttributeNS with an existing qualified name replaces the
    // value, so declarations already made on the root are not duplicated.
    setNamespaceContext(this.rootDef.getNamespaceContext());

    for(XMLAttributeDef attrib: this.rootDef.getXMLAttributeDefs())
    {
      // A missing default becomes the placeholder "?", so every declared attribute appears. A new
      // namespace here adds a declaration on the root.
      setAttribute(getPrefixedName(attrib.getName()), (attrib.getDefaultValue() != null ? attrib.getDefaultValue() : "?"));
    }

    for (BaseContentDef base: this.rootDef.getChildDefs())
    {
      // Every child definition must be an XMLElementDef, otherwise a ClassCastException is thrown.
      XMLElementDef child = (XMLElementDef) base;
      traverseElement(child);
    }

    // This pops the root, leaving the stack empty if every element was closed.
    closeElement();

    return getDocument();
  }

  /**
   * Traverses a message type and adds the information to the document.
   *
   * @param elementDef the element definition
   */
  private void traverseElement(XMLElementDef elementDef)
  {
    if (elementDef.isSimple())
    {
      // Simple elements are not pushed, so they need no closeElement.
      addSimpleElement(elementDef.getName(), (elementDef.getDefaultValue() != null ? elementDef.getDefaultValue() : "?"));
    }
    else
    {
      createElement(elementDef.getName());
      for(XMLAttributeDef attrib: elementDef.getXMLAttributeDefs())
      {
        setAttribute(getPrefixedName(attrib.getName()), (attrib.getDefaultValue() != null ? attrib.getDefaultValue() : "?"));
      }

      for (BaseContentDef base: elementDef.getChildDefs())
      {
        XMLElementDef child = (XMLElementDef)base;
        traverseElement(child);
      }
      closeElement();
    }
  }

  /**
   * Return the document.
   *
   * @return the document from the root node
   */
  public Document getDocument()
  {
    return this.document;
  }

  /**
   * Close the current element node.
   */
  public void closeElement()
  {
    // Popping an empty stack throws EmptyStackException.
    this.elementStack.pop();
  }

  private String getPrefixedName(String namespaceURI, String localName)
  {
    String prefixedName;
    String prefix = this.namespaceContext.getPrefix(namespaceURI);
    if (prefix == null)
    {
      // namespace not yet known, declare a generated prefix on the root
      prefix = "ns" + (++this.nsCnt);
      // Example: the first unknown namespace gets "ns1". Declaring it on the root makes it visible
      // throughout the document.
      this.namespaceContext.put(prefix, namespaceURI);
      this.root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespaceURI);
    }
    else
      if (prefix.equals(""))
      {
        // An empty prefix means the default namespace. A real prefix is used if one exists;
        // otherwise the bare local name inherits the default namespace.
        prefix = this.namespaceContext.getRealPrefix(namespaceURI);
        if (prefix != null)
        {
          prefixedName = prefix + ':' + localName;
          return prefixedName;
        }
        return localName;
      }
    prefixedName = prefix + ':' + localName;
    return prefixedName;
  }

  /**
   * Creates an element node below the current top of stack and optionally pushes it on the stack.
   *
   * @param qname the QName with content namespace
   * @param bPushToStack true to push the new element on the stack
   */
  private Element intCreateElement(QName qname, boolean bPushToStack)
  {
    String localPart = qname.getLocalPart();
    String namespaceURI = qname.getNamespaceURI();

    Element element = null;
    if ("".equals(namespaceURI))
    {
      element = this.document.createElement(localPart);
    }
    else
    {

      String prefixedName = getPrefixedName(namespaceURI, localPart);

      element = this.document.createElementNS(namespaceURI, prefixedName);
    }
    // There must be a current element. Before the root exists, peek throws EmptyStackException.
    this.elementStack.peek().appendChild(element);
    // push the element to be closed
    if (bPushToStack)
    {
      this.elementStack.push(element);
    }
    return element;
  }

  /**
   * Adds a text node to the given element.
   */
  private void addTextNode(Element element, Object contentValue)
  {
    if (contentValue == null)
    {
      // Null adds nothing. An empty string still adds an empty text node.
      return;
    }

    String strValue = contentValue.toString();
    element.appendChild(this.document.createTextNode(strValue));
  }

  /**
   * Adds content.
   *
   * @param contentValue a value to add to the current element node. Can be null
   * @throws EpiBaseException
   */
  public void addContent(Object contentValue) throws EpiBaseException
  {
    addTextNode(this.elementStack.peek(), contentValue);
  }

  /**
   * Adds a simple element node.
   *
   * @param qname the QName of the element
   * @param contentValue a value to add to the new element node. Can be null
   */
  public void addSimpleElement(QName qname, Object contentValue)
  {
    Element element = intCreateElement(qname,false);
    addTextNode(element, contentValue);
  }

  /**
   * Creates an element node with a QName as current top of stack.
   *
   * @param qname the QName of the element
   */
  public void createElement(QName qname)
  {
    intCreateElement(qname,true);
  }

  /**
   * Add an attribute to an element node.
   *
   * @param attributeName the attribute name
   * @param contentValue the content value
   */
  public void setAttribute(String attributeName, Object contentValue)
  {
    if (contentValue == null)
    {
      return;
    }
    // Non-namespace setAttribute keeps a prefixed name as literal text, so the prefix resolves
    // only through declarations on the root. Null values are skipped.
    this.elementStack.peek().setAttribute(attributeName, contentValue.toString());
  }
}
