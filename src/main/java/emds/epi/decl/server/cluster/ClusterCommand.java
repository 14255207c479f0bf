/*
 * Base for serializable commands passed to the cluster service. The constructor captures the
 * current user's remote token, and impersonateUser later reinstalls it, so the command can run as
 * the user who created it.
 */
package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.server.security.PrincipalRemoteToken;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserPrincipal;

import java.io.Serializable;

public abstract class ClusterCommand implements Serializable {
	
	 /* standard command results */
    public static final String CMD_PENDING = "PENDING";
    /**
     * String result codes for commands. ERR and ERRWITHEXCEPT separate a plain error from one that
     * carries an exception.
     */
    public static final String CMD_DONE = "DONE";
    public static final String CMD_ACK = "ACK";
    public static final String CMD_CLOSE = "CLOSE";
    public static final String CMD_ROLLBACK = "ROLLBACK";
    public static final String CMD_ERR = "ERR";
    public static final String CMD_ERR_W_EXC = "ERRWITHEXCEPT";

    private static final long serialVersionUID = 1L;
    /**
     * Stays null when no user was in the security context at construction; impersonateUser then
     * does nothing.
     */
    private PrincipalRemoteToken principal;
    
    public ClusterCommand() {
    	UserPrincipal userPrincipal = SecurityContext.getCurrentPrincipal();
    	if(userPrincipal != null) {
    		principal = userPrincipal.getRemoteAuthToken();
    	}
    }
    
    /**
     * Must be called on the executing side before the work that needs the user. Without it, the
     * command runs under whatever principal is current there.
     */
    public void impersonateUser() throws OrchestraSecurityException, EpiBaseException {
    	if(principal != null) {
    		SecurityContext.assignUserPrincipal(principal);
    	}
    }
    
    /**
     * Each subclass must state whether it needs the cluster-wide lock.
     */
    public abstract boolean needGlobalClusterLock();

    /**
     * Defaults to false; subclasses override it to opt in.
     */
    public boolean wantForcedCommunication() {
    	return false;
    }
}
