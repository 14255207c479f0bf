/*
 * Single-method contract whose releaseAll takes no arguments and returns nothing.
 */
package emds.epi.decl.server.landscape;

public interface LandscapeCleanup {

  void releaseAll();

}
