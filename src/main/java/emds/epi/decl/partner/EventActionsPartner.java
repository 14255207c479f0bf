package emds.epi.decl.partner;

/**
 * The Type of the action of a event in the partner context.
 * 
 *
 */
public enum EventActionsPartner {
	/**
	 * Declaration order fixes ordinal(): SEND_TO_ABONEMENT 0, RESULT_FROM_PARTNER 1,
	 * PUBLISH_COMPLETE 2.
	 */
	SEND_TO_ABONEMENT,
	RESULT_FROM_PARTNER,
	PUBLISH_COMPLETE
	
	
}
