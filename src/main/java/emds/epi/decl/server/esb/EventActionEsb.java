package emds.epi.decl.server.esb;

/**
 * Action for Events
 */
public enum EventActionEsb {
    /**
     * Reordering these changes their ordinal() values and compareTo order.
     */
    CALLBACK,SERVICE_CALL
}
