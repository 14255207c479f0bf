/*
 * Sits between a mapping and a real MessageConstructor, forwarding each output call and then
 * reporting it to a TypeValidator, so the message is checked against its expected structure while
 * it is built. The validator works as a cursor: createElement replaces it with the child's
 * validator and closeElement with what closedElement returns, so element calls must be balanced.
 */
package emds.mapping;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

public class ValidatingMessageConstructor implements MessageConstructor {
	// forward everything to inner, but call same method in currentParentInfo
	private MessageConstructor inner;
	/**
	 * Validator for the element currently open; starts as the one given to the constructor.
	 */
	private TypeValidator currentParentInfo;
	/**
	 * The only message type setMessageType accepts.
	 */
	private QName rootName;

	public ValidatingMessageConstructor(MessageConstructor messageConstructor, QName messageType, TypeValidator projectedParentInfo) {
		currentParentInfo = projectedParentInfo;
		inner = messageConstructor;
		rootName =  messageType;
	}
	/**
	 * Empty: the inner constructor is not initialized through this wrapper.
	 */
	public void initializeMessageBuilder(BaseMessageFactory messageFactory,
			String messageIdentfifier, QName msgType, Map<String, String> props, QualityOfService qos,
			Date date) throws EpiBaseException {
	}
	public void close() throws EpiBaseException {
		inner.close();
	}
	public String getBuilderName() {
		return inner.getBuilderName();
	}
	public void setMessageType(QName messageType) throws EpiBaseException {
		// Rejects any other type with a ConfigurationException before the inner constructor sees
		// it; a null messageType throws NullPointerException here.
		if (!(messageType.equals(rootName)))
			throw new ConfigurationException(LocalizedStringRepository.get("exception.expected_message_of_type_{0}",  new Object[]{rootName}));
		inner.setMessageType(messageType);
	}
	public Message getMessage() throws EpiBaseException {
		return inner.getMessage();
	}
	public void setNamespaceContext(BasicNamespaceContext namespaces)
			throws EpiBaseException {
		inner.setNamespaceContext(namespaces);
	}
	public void createElement(QName elementName, String keyName)
			throws EpiBaseException {
		// The inner call comes first, so if the validator throws, the inner message already
		// contains the element.
		inner.createElement(elementName, keyName);
		currentParentInfo = currentParentInfo.createdElement(elementName);
	}
	public void setAttribute(String attributeName, Object contentValue)
			throws EpiBaseException {
		inner.setAttribute(attributeName, contentValue);
		currentParentInfo.setAttribute(attributeName, contentValue);
	}
	public void setAttribute(QName attributeName, Object contentValue)
			throws EpiBaseException {
		inner.setAttribute(attributeName, contentValue);
		currentParentInfo.setAttribute(attributeName, contentValue);
	}
	/* (non-Javadoc)
	 * @see emds.epi.decl.server.message.MessageConstructor#addContent(java.lang.Object)
	 */
	public void addContent(Object contentValue) throws EpiBaseException {
		inner.addContent(contentValue);
		currentParentInfo.addedContent(contentValue);
	}
	/* (non-Javadoc)
	 * @see emds.epi.decl.server.message.MessageConstructor#addSimpleElement(javax.xml.namespace.QName, java.lang.Object)
	 */
	public void addSimpleElement(QName elementname, Object contentValue)
			throws EpiBaseException {
		inner.addSimpleElement(elementname, contentValue);
		// Checks the simple element in its own child validator without moving currentParentInfo;
		// the validator returned by closedElement is discarded.
		TypeValidator simple = currentParentInfo.createdElement(elementname);
		simple.addedContent(contentValue);
		simple.closedElement();
	}
	public void closeElement() throws EpiBaseException {
		inner.closeElement();
		// Moves the cursor back to the validator of the enclosing element.
		currentParentInfo = currentParentInfo.closedElement();
	}

}
