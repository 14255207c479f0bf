/*
 * Transaction resource that is also Serializable, exposes a JTA XAResource and reports whether it
 * supports migration.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

import javax.transaction.xa.XAResource;

public interface XAAdapter extends TransactionResource, Serializable {

  XAResource getResource() throws EpiBaseException;

  boolean supportsMigration();

}
