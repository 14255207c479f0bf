package emds.util.hibernate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.HibernateSession;
import emds.epi.impl.context.RuntimeContext;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * This Context knows that we operate in EPI and if we do so, we preferrably want to use
 * hibernate sessions from EPI runtime context.
 *
 */
public class HibernateContext {
    private boolean useRuntimeContext=false;
    private Session hibernate;
    private Transaction trans;

    /**
     * Returns the cached session on repeat calls. Only the first call chooses between the runtime
     * context session and a newly opened session with its own transaction.
     */
    public Session getHibernateSession() throws EpiBaseException {
        if (hibernate!=null) return hibernate;
        useRuntimeContext = RuntimeContext.isActive();
        if (useRuntimeContext) {
            hibernate = (Session)RuntimeContext.obtainContext().getContextObject("HIBERNATE",Session.class);
        } else {
            hibernate=HibernateSession.getSessionFactory().openSession();
            trans = hibernate.beginTransaction();
        }
        return hibernate;
    }

    /**
     * Commits when e is null and rolls back otherwise, then always closes the session. A session
     * taken from the runtime context is left alone.
     */
    public void release(Exception e) {
        if (useRuntimeContext) {
            return;
        } else {
            try {
                if (e==null) trans.commit();
                else trans.rollback();
            } finally {
                hibernate.close();
            }
        }
    }
}
