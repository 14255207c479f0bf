/*
 * Provides Hibernate sessions as a context variable bound to the runtime context's JDBC
 * connection. The constructor loads hibernate.epi.cfg.xml and applies masterdata overrides through
 * HibernateHelper. It stores the factory in a static field that every instance shares, and
 * getSessionFactory builds it lazily under the class lock. Each session opens on the connection
 * registered under DatabaseContextVariable.NAME, so that connection must be available in the
 * active context. The member flushes on vote and closes on commit.
 */
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Hibernate backend class. Initializes the default hibernate configuration to
 * manage and create sessions from.
 */
public class HibernateSession implements ContextVariableHandler {

  public static final String NAME = "HIBERNATE";

  private static SessionFactory sessionFactory;

  public HibernateSession() throws EpiBaseException {
    try {
      Configuration hibernatConfig = new Configuration();

      hibernatConfig.configure("hibernate.epi.cfg.xml");
      HibernateHelper.initializeHibernate(hibernatConfig);

      sessionFactory = hibernatConfig.buildSessionFactory();
    } catch (Throwable ex) {
      // Any setup failure surfaces as an Error, not an EpiBaseException.
      throw new ExceptionInInitializerError(ex);
    }
  }

  public static synchronized SessionFactory getSessionFactory() throws EpiBaseException {
    if (sessionFactory == null) new HibernateSession();
    return sessionFactory;
  }

  public ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos)
      throws EpiBaseException {
    // Relies on sessionFactory already being built by constructing this handler or calling
    // getSessionFactory.
    Session session =
        sessionFactory.openSession((Connection)RuntimeContext.obtainContext().getContextObject(
            DatabaseContextVariable.NAME, Connection.class));
    return new ContextTransactionMemberImpl(session);
  }

  public Class<?> getClassType() {
    return Session.class;
  }

  private static class ContextTransactionMemberImpl implements ContextTransactionMember {

    private Session session;

    public ContextTransactionMemberImpl(Session session) {
      this.session = session;
    }

    public int getTransactionType() {
      return 1;
    }

    public boolean hasGlobalVote() {
      return false;
    }

    public void voteCommit() throws EpiBaseException {
      session.flush();
    }

    public void commit() throws EpiBaseException {
      // Only the session is closed; the connection is maintained by
      // another component.
      session.close();
    }

    public void rollback() {
    }

    public void close() {
      // The session may already be closed by commit, so it is closed only while still open.
      if (session.isOpen()) {
        ResourceHelper.close(session);
      }
    }

    public Object getContextObject() {
      return session;
    }
  }
}
