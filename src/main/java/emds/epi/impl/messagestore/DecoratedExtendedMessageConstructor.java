package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An Extended message constructor which delegates all operations to a message constructor
 * provided during object initialization.
 * 
 */
public class DecoratedExtendedMessageConstructor implements ExtendedMessageConstructor {

    /**
     * Instance of the MessageConstructor representing the rules needed to convert an object
     * tree structure into a persistent information block.
     */
    private MessageConstructor delegate;

    /**
     * Constructor of the object used to initialize the delegation message constructor.
     * @param delegate MessageConstructor to be used for every delegated call.
     */
    public DecoratedExtendedMessageConstructor(MessageConstructor delegate) {
        // The delegate is stored as given and every method below forwards to it, so a null
        // delegate only fails with a NullPointerException on the first call.
        this.delegate = delegate;
    }

    /**
     * Delegated method.
     */
    public void setNamespaceContext(BasicNamespaceContext namespaces) throws EpiBaseException {
        delegate.setNamespaceContext(namespaces);
    }

    /**
     * Delegated method.
     */
    public void createElement(QName qname, String keyName) throws EpiBaseException {
        delegate.createElement(qname, keyName);
    }

    /**
     * Delegated method.
     */
    public void addContent(Object contentValue) throws EpiBaseException {
        delegate.addContent(contentValue);
    }

    /**
     * Delegated method.
     */
    public void setAttribute(String attributeName, Object contentValue) throws EpiBaseException {
        delegate.setAttribute(attributeName, contentValue);
    }

    /**
     * Delegated method.
     */
    public void setAttribute(QName attributeName, Object contentValue) throws EpiBaseException {
        delegate.setAttribute(attributeName, contentValue);
    }

    /**
     * Delegated method.
     */
    public void closeElement() throws EpiBaseException {
        delegate.closeElement();
    }

    /**
     * Delegated method.
     */
    public void addSimpleElement(QName qname, Object contentValue) throws EpiBaseException {
        delegate.addSimpleElement(qname, contentValue);
    }

    /**
     * Delegated method.
     */
    public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentfifier, QName msgType, Map<String, String> props,
            QualityOfService qos, Date createDate) throws EpiBaseException {
        // All arguments are passed on unchanged and in the same order; this wrapper keeps no
        // builder state of its own.
        delegate.initializeMessageBuilder(messageFactory, messageIdentfifier, msgType, props, qos, createDate);
    }

    /**
     * Delegated method.
     */
    public String getBuilderName() {
        return delegate.getBuilderName();
    }

    /**
     * Delegated method.
     */
    public void setMessageType(QName messageType) throws EpiBaseException {
        delegate.setMessageType(messageType);
    }

    /**
     * Delegated method.
     */
    public Message getMessage() throws EpiBaseException {
        // The message comes from the delegate, so building through this wrapper or directly
        // through the delegate yields the same message.
        return delegate.getMessage();
    }

    /**
     * Delegated method.
     */
    public void close() throws EpiBaseException {
        // Closing is forwarded only; the wrapper holds no resources that would need releasing
        // here.
        delegate.close();
    }

    /** Method from ExtendedMessageConstructor; the data is added as plain content.
     * 
     * {@inheritDoc}
     * @throws EpiBaseException 
     */
    public void addCDATASection(String data) throws EpiBaseException {
        // CDATA text reaches the delegate through addContent, so it is stored like any other
        // content value and no CDATA marker is passed on.
        delegate.addContent(data);
    }
}
