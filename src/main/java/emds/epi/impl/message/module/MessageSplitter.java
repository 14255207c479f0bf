package emds.epi.impl.message.module;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * With the split-component, a message may be split into several messages, which can be processed separately. To determine the parts of the message the expression has
 * to be provided.
 * 
 */
public class MessageSplitter
{
    // Provides the default message name used for constructing messages when the object is not of the type node
    private static QName SIMPLE_MESSAGE_NAME = new QName("urn:emds:message", "value");
    
    /**
     * Creating a message for the provided object.
     * 
     * @param object
     *            A node, a list of nodes or any other content for the message
     * @return the new message, null if the object is null
     * @throws EpiBaseException
     */
    public static Message createMessageFromObject(Object object) throws EpiBaseException
    {
        MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        // A Node is tested before List, and any other non-null object falls through to the
        // simple-content branch. A DOM NodeList is not a java.util.List, so it takes that last
        // branch.
        if (object instanceof Node)
        {
            Node node = (Node) object;
            
            Map<String, String> props = new HashMap<String, String>();
            MessageDOMBuilder domBuilder = null;
            try
            {
                // The message type comes from the node's qualified name, so each split part is
                // typed by its own root element rather than by the source message.
                domBuilder = msgStore.getMessageBuilder(XMLHelper.getQName(node), props, MessageDOMBuilder.class, false);
                Document doc = XMLHelper.getDocumentBuilder().newDocument();
                
                // Importing is required because a node owned by another document cannot be
                // appended here. The deep import copies the whole subtree and leaves the source
                // tree as it was.
                Node importedNode = doc.importNode(node, true);
                // The imported node becomes the document element. Only an element can be the root
                // of a Document, so a selected attribute or text node fails here.
                doc.appendChild(importedNode);
                domBuilder.buildMessageContentFromDOMSource(doc);
                
                return domBuilder.getMessage();
            }
            finally
            {
                // The builder is closed on success and on failure, and only after the message has
                // been taken from it.
                domBuilder.close();
            }
            
        }
        else if (object instanceof List)
        {
            // TODO handing for splitting using more than one xpath expression
            List<?> data = (List) object;
            
            Map<String, String> props = new HashMap<String, String>();
            MessageDOMBuilder domBuilder = null;
            // All nodes of a list are wrapped under one fixed msglist root, so the result always
            // has a single document element. An empty list gives a message with just an empty
            // msglist element.
            QName root = new QName("urn:emds:msglist", "msglist");
            try
            {
                domBuilder = msgStore.getMessageBuilder(root, props, MessageDOMBuilder.class, false);
                Document doc = XMLHelper.getDocumentBuilder().newDocument();
                
                Element rootElement = doc.createElementNS(root.getNamespaceURI(), root.getLocalPart());
                doc.appendChild(rootElement);
                
                for(Object item: data)
                {
                    // Every item must be a DOM Node, otherwise a ClassCastException is thrown.
                    // List order is kept as child order.
                    Node importedNode = doc.importNode((Node)item, true);
                    rootElement.appendChild(importedNode);
                } 
                domBuilder.buildMessageContentFromDOMSource(doc);
                
                return domBuilder.getMessage();
            }
            finally
            {
                domBuilder.close();
            }
            
        }
        else if (object != null)
        {
            MessageConstructor msgConstructor = null;
            Map<String, String> props = new HashMap<String, String>();
            try
            {
                // Content that is not DOM is handed to a MessageConstructor typed with
                // SIMPLE_MESSAGE_NAME.
                msgConstructor = msgStore.getMessageBuilder(SIMPLE_MESSAGE_NAME, props, MessageConstructor.class, false);
                msgConstructor.addContent(object);
                return msgConstructor.getMessage();
            }
            finally
            {
                msgConstructor.close();
            }
        }
        else
        {
            // A null object gives a null message, which createMessageList adds to its list as it
            // is.
            return null;
        }
    }
    
    /**
     * Creating a list of messages to contain all the given nodes
     * 
     * @param nodeList
     *            The list of nodes
     * @return the new message list, fails if this is not possible
     * @throws EpiBaseException
     */
    public static MessageList createMessageList(List<?> nodeList) throws EpiBaseException
    {
        MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory messageListFactory = messageStore.getMessageListFactory();
        // An empty node list yields an empty anonymous message list. The node list itself must not
        // be null.
        MessageList result = messageListFactory.createAnonymousMessageList();
        
        for (Object object : nodeList)
        {
            // One message is added per entry, in selection order, and a null entry adds a null
            // element.
            result.add(MessageSplitter.createMessageFromObject(object));
        }
        
        return result;
    }
    
    /**
     * With the split-component, a message may be split into several messages, which can be processed separately. To determine the parts of the message the expression has
     * to be provided. Since the expression is used for splitting it cannot be based on selecting only one node. In the simplest case it just identifies a set of child
     * elements. An examination of child nodes on several levels deep is also possible.
     * 
     * @param container
     *            Provides access to the global variables
     * @param selector
     *            XPath expression identifying the location where the message is split
     * @param namespaces
     *            Namespace, usually provided by the process definition
     * @param scenarioID
     *            Identification of the scenario, used in case variables are involved
     * @return a MessageList, if the selector cannot be resolved an exception is thrown instead. In case the selector does not return any nodes to be splitted, the
     *         message list will be empty.
     * @throws EpiBaseException
     */
    public static MessageList splitMessage(VariableContainer container, String selector, List<NamespaceDeclaration> namespaces, String scenarioID)
            throws EpiBaseException
    {
        BaseXPath xpath = null;
        List<?> nodeList = null;
        try
        {
            xpath = XPathHelper.initializeXPath(selector, container, namespaces, scenarioID);
            
            // No context node is passed, so the selector cannot be a relative path and must reach
            // its data through the variable context built from the container.
            nodeList = xpath.selectNodes(null);
        }
        catch (JaxenException e)
        {
            // Both parse errors and evaluation errors of the selector end up here.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_split_message"), e, true);
        }
        
        return MessageSplitter.createMessageList(nodeList);
    }
    
    /**
     * With the split-component, a message may be split into several messages, which can be processed separately. To determine the parts of the message the expression has
     * to be provided. Since the expression is used for splitting it cannot be based on selecting only one node. In the simplest case it just identifies a set of child
     * elements. An examination of child nodes on several levels deep is also possible.
     * 
     * @param message
     *            The message to split
     * @param selector
     *            XPath expression identifying the location where the message is split
     * @param namespaces
     *            Namespace, usually provided by the process definition
     * @return a MessageList, if the selector cannot be resolved an exception is thrown instead. In case the selector does not return any nodes to be splitted, the
     *         message list will be empty.
     * @throws EpiBaseException
     */
    public static MessageList splitMessage(Message message, String selector, List<NamespaceDeclaration> namespaces) throws EpiBaseException
    {
        DOMRepresentation domRepresentation = message.getContent(DOMRepresentation.class);
        // Selection runs on a copy of the message document, so the original message content is
        // never touched.
        Document document = domRepresentation.getDocumentClone();
        BaseXPath xpath = null;
        List<?> nodeList = null;
        try
        {
            xpath = XPathHelper.initializeXPath(selector, null, namespaces, null);
            // The document element is the context node. For <order><item/><item/></order>, the
            // selector "item" yields two parts.
            nodeList = xpath.selectNodes(document.getDocumentElement());
        }
        catch (JaxenException e)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_split_message"), e, true);
        }
        
        return MessageSplitter.createMessageList(nodeList);
    }
    
    /**
     * With the split-component, a message may be split into several messages, which can be processed separately. To determine the parts of the message the expression has
     * to be provided. Since the expression is used for splitting it cannot be based on selecting only one node. In the simplest case it just identifies a set of child
     * elements. An examination of child nodes on several levels deep is also possible.
     * 
     * @param container
     *            Provides access to the global variables
     * @param selector
     *            XPath expression identifying the location where the message is split
     * @param namespaces
     *            Namespace, usually provided by the process definition
     * @param scenarioID
     *            Identification of the scenario, used in case variables are involved
     * @param keepParentNode
     *            indicates whether the nodes selected should be wrapped with the parent nodes
     * @return a MessageList, if the selector cannot be resolved an exception is thrown instead. In case the selector does not return any nodes to be splitted, the
     *         message list will be empty.
     * @throws EpiBaseException
     */
    public static MessageList splitMessage(VariableContainer container, String selector, List<NamespaceDeclaration> namespaces, String scenarioID, boolean keepParentNode)
            throws EpiBaseException
    {
        try
        {
            BaseXPath xpath = XPathHelper.initializeXPath(selector, container, namespaces, scenarioID);
            List<?> nodeList = xpath.selectNodes(null);
            // Without keepParentNode each selected node becomes a message root on its own.
            if (keepParentNode == false)
            {
                return MessageSplitter.createMessageList(nodeList);
            }
            else
            {
                List<Node> newNodeList = new ArrayList<Node>();
                for (Object object : nodeList)
                {
                    Node childNode = (Node) object;
                    // The deep clone is detached from the source document, and ancestors are added
                    // around it as shallow copies.
                    Node newChildNode = childNode.cloneNode(true); // special attention should be considered if the selected nodes are not siblings
                    Node movingNode = (Node) object;
                    
                    // The walk stops at the Document node or at a detached node, so the Document
                    // itself is never copied.
                    while (movingNode.getParentNode() instanceof Element) // it is unknown what does the object selected by the xpath be
                    {
                        movingNode = movingNode.getParentNode();
                        // A shallow clone of an element keeps its attributes but none of its
                        // children, so siblings of the selected node are dropped. Selecting c in
                        // <a x="1"><b><c/><d/></b></a> gives <a x="1"><b><c/></b></a>.
                        Node newParentNode = movingNode.cloneNode(false); // only clone the first level of attributes and namespaces
                        newParentNode.appendChild(newChildNode);
                        newChildNode = newParentNode;
                    }
                    // Each selected node gets its own copy of the ancestor chain, so two selected
                    // siblings produce two separate wrapped trees.
                    newNodeList.add(newChildNode);
                }
                return MessageSplitter.createMessageList(newNodeList);
            }
        }
        catch (EpiBaseException e)
        {
            // EpiBaseException passes through unchanged. Everything else, including Jaxen errors
            // and a selected object that is not a Node, is wrapped together with the selector
            // text.
            throw e;
        }
        catch (Exception e)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_split_message_using_xpath_{0}", new Object[] { selector }), e, false);
        }
    }
}
