/*
 * Single-method callback that onProcessed hands a long count.
 */
package emds.epi.decl.server.esb;

public interface TobicObserverCallback {
    void onProcessed(long count);
}
