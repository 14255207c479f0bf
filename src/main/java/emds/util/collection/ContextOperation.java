/*
 * Deferred map change that ContextBoundMap records and replays at commit.
 */
package emds.util.collection;

public interface ContextOperation {

    public void executOperation();

}
