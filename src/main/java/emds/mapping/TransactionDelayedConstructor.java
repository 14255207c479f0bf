/*
 * Wraps another MessageConstructor and, while a transaction is open, records element, content and
 * attribute calls instead of passing them on, so a group of output steps reaches the wrapped
 * constructor together or not at all. startTransaction opens the window, commitTransaction replays
 * the recorded calls in their original order, and rollbackTransaction drops them. Namespace,
 * message type, getMessage and close always go straight to the wrapped constructor, even inside a
 * transaction.
 */
package emds.mapping;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.TransactionalConstructor;
import emds.mapping.type.BasicNamespaceContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * MessageConstructor that delays work until the end of a transaction.
 */
public class TransactionDelayedConstructor  implements TransactionalConstructor  {
	/**
	 * Receives every call directly outside a transaction and the replayed calls at commit; it is
	 * passed into each recorded operation rather than captured, so an operation holds only its own
	 * arguments.
	 */
	private MessageConstructor messageConstructor;
	/**
	 * Calls recorded since startTransaction, in call order; emptied by both commit and rollback.
	 */
	private List<ConstructorOperation> operationsList =  new ArrayList<ConstructorOperation>();
	/**
	 * A single flag, not a counter: a second startTransaction before commit has no extra effect,
	 * and the first commit or rollback ends recording.
	 */
	private boolean taIsActive = false;
	/**
	 * One deferred call; execute repeats it on the given constructor.
	 */
	private interface ConstructorOperation {
		void execute(MessageConstructor messageConstructor) throws EpiBaseException;
	}
	
	public TransactionDelayedConstructor(MessageConstructor messageConstructor) {
		this.messageConstructor = messageConstructor;
	}
	/**
	 * @see emds.epi.decl.server.message.TransactionalConstructor#startTransaction()
	 */
	public void startTransaction() {
		// From here on createElement, addContent, both setAttribute variants, closeElement and
		// addSimpleElement are queued instead of forwarded.
		taIsActive = true;
	}
	/**
	 * @see emds.epi.decl.server.message.TransactionalConstructor#commitTransaction()
	 */
	public void commitTransaction() throws EpiBaseException {
		// The flag is cleared before replay, so calls made on this object during or after commit
		// go straight through; with no prior startTransaction the list is empty and nothing is
		// replayed.
		taIsActive = false;
		try {
			// Replays in recording order, so an element is still opened before its attributes and
			// content and closed after them; if one operation throws, the remaining ones are not
			// run.
			for (ConstructorOperation operation : operationsList) {
				operation.execute(messageConstructor);
			}
		} finally {
			// Runs in finally so a failed replay leaves no stale operations that a later commit
			// would repeat.
			operationsList.clear();
		}
	}
	/**
	 * @see emds.epi.decl.server.message.TransactionalConstructor#rollbackTransaction(java.lang.Exception)
	 */
	public void rollbackTransaction(Exception e) throws EpiBaseException {
		taIsActive = false;
		// Discards the queued calls, so the wrapped constructor never sees them; the exception
		// argument is not used.
		operationsList.clear();
	}
	/**
	 * @see emds.epi.decl.server.message.MessageConstructor#setNamespaceContext(emds.mapping.type.BasicNamespaceContext)
	 */
	public void setNamespaceContext(BasicNamespaceContext namespaces) throws EpiBaseException {
		messageConstructor.setNamespaceContext(namespaces);
	}
	/**
	 * @see emds.epi.decl.server.message.MessageConstructor#createElement(javax.xml.namespace.QName, java.lang.String)
	 */
	public void createElement(final QName qname, final String keyName) throws EpiBaseException {
		// The arguments are final and captured by the anonymous operation, so the replay uses the
		// values given at call time.
		if (taIsActive)
			operationsList.add(new ConstructorOperation ( ) {
				public void execute(MessageConstructor messageConstructor) throws EpiBaseException {
					messageConstructor.createElement(qname, keyName);
				}
			});
		else
			messageConstructor.createElement(qname, keyName);
	}
	/**
	 * @see emds.epi.decl.server.message.MessageConstructor#addContent(java.lang.Object)
	 */
	public void addContent(final Object contentValue) throws EpiBaseException {
		if (taIsActive)
			operationsList.add(new ConstructorOperation ( ) {
				public void execute(MessageConstructor messageConstructor) throws EpiBaseException {
					messageConstructor.addContent(contentValue);
				}
			});
		else
			messageConstructor.addContent(contentValue);
	}
	/**
	 * @see emds.epi.decl.server.message.MessageConstructor#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(final String attributeName, final Object contentValue) throws EpiBaseException {
		if (taIsActive)
			operationsList.add(new ConstructorOperation ( ) {
				public void execute(MessageConstructor messageConstructor) throws EpiBaseException {
					messageConstructor.setAttribute(attributeName, contentValue);
				}
			});
		else
			messageConstructor.setAttribute(attributeName, contentValue);
	}
	/**
	 * @see emds.epi.decl.server.message.MessageConstructor#setAttribute(javax.xml.namespace.QName, java.lang.Object)
	 */
	public void setAttribute(final QName attributeName, final Object contentValue) throws EpiBaseException {
		if (taIsActive)
			operationsList.add(new ConstructorOperation ( ) {
				public void execute(MessageConstructor messageConstructor) throws EpiBaseException {
					messageConstructor.setAttribute(attributeName, contentValue);
				}
			});
		else
			messageConstructor.setAttribute(attributeName, contentValue);
	}
	/**
	 * @see emds.epi.decl.server.message.MessageConstructor#closeElement()
	 */
	public void closeElement() throws EpiBaseException {
		if (taIsActive)
			operationsList.add(new ConstructorOperation ( ) {
				public void execute(MessageConstructor messageConstructor) throws EpiBaseException {
					messageConstructor.closeElement();;
				}
			});
		else
			messageConstructor.closeElement();
	}
	/**
	 * @see emds.epi.decl.server.message.MessageConstructor#addSimpleElement(javax.xml.namespace.QName, java.lang.Object)
	 */
	public void addSimpleElement(final QName qname, final Object contentValue) throws EpiBaseException {
		if (taIsActive)
			operationsList.add(new ConstructorOperation ( ) {
				public void execute(MessageConstructor messageConstructor) throws EpiBaseException {
					messageConstructor.addSimpleElement(qname, contentValue);
				}
			});
		else
			messageConstructor.addSimpleElement(qname, contentValue);
	}
	/**
	 * Does nothing; the wrapped constructor is not initialized through this wrapper.
	 */
	public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentfifier, QName msgType, Map<String, String> props ,QualityOfService qos, Date date) throws EpiBaseException {
	}
	/**
	 * @see emds.epi.decl.server.message.MessageBuilder#getBuilderName()
	 */
	public String getBuilderName() {
		return TransactionDelayedConstructor.class.getSimpleName();
	}
	/**
	 * @see emds.epi.decl.server.message.MessageBuilder#setMessageType(javax.xml.namespace.QName)
	 */
	public void setMessageType(QName messageType) throws EpiBaseException {
		messageConstructor.setMessageType(messageType);		
	}
	/**
	 * @see emds.epi.decl.server.message.MessageBuilder#getMessage()
	 */
	public Message getMessage() throws EpiBaseException {
		// Returns the wrapped constructor's message as it stands, so operations still queued in an
		// open transaction are not part of it yet.
		return messageConstructor.getMessage();
	}
	/**
	 * @see emds.epi.decl.server.message.MessageBuilder#close()
	 */
	public void close() throws EpiBaseException {
		messageConstructor.close();
	}

}
