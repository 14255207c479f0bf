/*
 * The two states that checkBusinessTransaction can report.
 */
package emds.epi.decl.server.business;

public enum TransactionState {
	CREATED,AVAILABLE
}
