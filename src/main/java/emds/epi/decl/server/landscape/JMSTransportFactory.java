/*
 * Extends the connection factory for JMS: transports are obtained per credential reference as
 * topic or queue sessions, destinations are resolved against a given transport, and invalidateAll
 * takes no arguments.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

public interface JMSTransportFactory extends ConnectionFactory {

  JMSTransport getTopicSession(NamedReference<Credential> userName) throws EpiBaseException, JMSException;

  JMSTransport getQueueSession(NamedReference<Credential> userName) throws EpiBaseException, JMSException;

  /**
   * Topic and queue are resolved against a transport passed in, such as one returned by the
   * session methods above.
   */
  Topic getTopic(JMSTransport session) throws JMSException;

  Queue getQueue(JMSTransport session) throws JMSException;

  void invalidateAll();

}
