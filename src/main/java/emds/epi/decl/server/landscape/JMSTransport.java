/*
 * Wraps a JMS session and connection with typed accessors, topic and queue lookups, the connection
 * settings in use and a release call.
 */
package emds.epi.decl.server.landscape;

import emds.util.xa.JMSConnectionSettings;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

public interface JMSTransport {

  <T extends Session> T getSession(Class<T> cls);

  <T extends Connection> T getConnection(Class<T> cls);

  /**
   * The lookups take no name, so the destination is determined by the transport's own state.
   */
  Topic lookupTopic() throws JMSException;

  Queue lookupQueue() throws JMSException;

  JMSConnectionSettings getSettings();

  void release();

}
