/*
 * A no-argument job callback; TransactionFactory.registerBackgroundJob takes instances of it.
 */
package emds.epi.decl.server.landscape;

public interface TABackgroundJob {

  void executeBackgroundJob();

}
