/*
 * Creates XA or non-XA JMS connections from the given settings, returned as the requested
 * connection class, and resolves the topic or queue a JMSTransport names. Implementations are
 * loaded by class name in XADriverManager.getJMSFactory.
 */
package emds.util.xa;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.landscape.JMSTransport;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.jms.XAConnection;

public interface JMSConnectionFactory {
	<T extends XAConnection>T createXAConnection(final JMSConnectionSettings settings, final Class<T> connectionClass) throws TechnicalException;
	<T extends Connection>T createNonXAConnection(final JMSConnectionSettings settings, final Class<T> connectionClass) throws TechnicalException;
	Topic getTopic(JMSTransport jmsTransport) throws JMSException;
	Queue getQueue(JMSTransport jmsTransport) throws JMSException;
}
