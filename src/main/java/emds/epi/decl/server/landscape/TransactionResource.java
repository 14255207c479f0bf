/*
 * Base type for resources registered with a TransactionHandler by qualified name, with one release
 * call.
 */
package emds.epi.decl.server.landscape;

public interface TransactionResource {

  void releaseResources();

}
