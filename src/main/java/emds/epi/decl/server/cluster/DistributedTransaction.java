/*
 * Declares one participant in a distributed transaction. It has an id, a referrer, a state and a
 * master flag, and moves through voteCommit, then commit or rollback. The three constants name
 * those states.
 */
package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;

public interface DistributedTransaction {

	public static final String STATE_VOTE_COMMIT = "VOTE.COMMIT";
	public static final String STATE_COMMIT = "COMMIT";
	public static final String STATE_ROLLBACK = "ROLLBACK";
	
	public abstract String getTransactionID();
	
	public abstract String getReferrer();
	
	public abstract String getState();
	
	public abstract boolean isMaster();
	
	public boolean voteCommit() throws EpiBaseException;
	
	public void commit(boolean saveIt);
	
	public void rollback();	
}
