package emds.util.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserPrincipal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class provides a security context based on session properties.
 * It is only a utility class. It is not an additional security context level.
 */
public class SessionBasedSecurityContext {
    /** Key of user principal in session attributes. */
    protected static final String USER_PRINCIPAL = "USER.PRINCIPAL";
    /** Key of remote User IP in session attributes. */
    protected static final String USER_IP = "USER.REMOTE.IP";

    /**
     * Gets a security token which can be attached to a user principal to identify a user for remote
     * access.
     * 
     * @return the security token.
     * @throws OrchestraSecurityException
     *             user principal missing etc...
     * @throws EpiBaseException
     */
    public static String getRemoteUserPrincipal() throws OrchestraSecurityException, EpiBaseException {
        SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService",
                SecurityService.class);

        return securityService.getSecurityToken(SecurityContext.getCurrentPrincipal());
    }

    /**
     * Returns the remote clients ip based on a request object.
     * 
     * @param request
     *            the request to evaluate.
     * @return the ip adress.
     */
    protected static String getClientIp(HttpServletRequest request) {
        // A null request yields an empty address rather than null.
        String remoteAddr = "";

        if (request != null) {
            remoteAddr = request.getRemoteAddr();
        }

        return remoteAddr;
    }

    /**
     * Attaches the current assigned principal to a sessions attributes.
     * 
     * @param request
     *            the associated request.
     */
    public static void attachPrinicipalToSession(HttpServletRequest request) {
        // Both attributes are stored together, and assignUserPrincipal rejects the session if
        // either one is missing.
        request.getSession().setAttribute(USER_PRINCIPAL, SecurityContext.getCurrentPrincipal());
        request.getSession().setAttribute(USER_IP, getClientIp(request));
    }

    /**
     * Assigns the stored UserPrincipal and checks if it conforms to the data of the session.
     * 
     * @param request
     *            the associated request.
     * @throws EpiBaseException
     *             the user principal is missing or not conforming to the client ip.
     */
    public static void assignUserPrincipal(HttpServletRequest request) throws EpiBaseException {
        // getSession() creates a session when none exists. Its attributes are then null, and the
        // request is refused as not logged in.
        HttpSession session = request.getSession();

        String clientIP = getClientIp(request);
        String storedIP = (String) session.getAttribute(USER_IP);
        UserPrincipal user = (UserPrincipal) session.getAttribute(USER_PRINCIPAL);

        // A missing principal, a missing stored address and the logoff state all yield the same
        // "Login required" error.
        if (user == null) {
            throw new TechnicalException("Login required", false);
        }
        if (storedIP == null) {
            throw new TechnicalException("Login required", false);
        }
        // The session is bound to the remote address stored at login. A request from another
        // address is rejected even when a principal is stored.
        if (!clientIP.equals(storedIP)) {
            throw new TechnicalException(
                    "Internal server error. Client IP (" + clientIP + ") differnt to stored IP (" + storedIP + ")",
                    false);
        }

        // A principal in logoff state is not assigned.
        if (user.isInLogoffState()) {
            throw new TechnicalException("Login required", false);
        }

        SecurityContext.assignUserPrincipal(user);
    }

    /**
     * Attach the user from session to the current context, if the User Principal exists.
     * 
     * @param request
     *            the request to read.
     * @throws EpiBaseException
     */
    public static void attachCurrentUserToThread(HttpServletRequest request) throws EpiBaseException {
        assignUserPrincipal(request);
    }

    /**
     * Removes the active user from the thread after processing is ready.
     */
    public static void detachCurrentUserFromThread() {
        // Assigning null leaves no principal assigned after processing.
        SecurityContext.assignUserPrincipal((UserPrincipal) null);
    }

    /**
     * Gets the current logged on user.
     * 
     * @param request
     *            the http request with sessions.
     * @return the user or Null
     */
    public static UserPrincipal getActiveUser(HttpServletRequest request) {
        HttpSession session = request.getSession();

        UserPrincipal user = (UserPrincipal) session.getAttribute(USER_PRINCIPAL);

        return user;
    }

    /**
     * Destroys the user session.
     * 
     * @param request
     *            the request to destroy sessions.
     */
    public static void detachSession(HttpServletRequest request) {
        // getSession(false) avoids creating a new session just to destroy it.
        HttpSession session = request.getSession(false);

        if (session != null) {
            // Setting an attribute to null removes it, as removeAttribute does.
            session.setAttribute(USER_PRINCIPAL, null);
            session.setAttribute(USER_IP, null);

            session.setMaxInactiveInterval(1);
            session.invalidate();
        }
    }
}
