/*
 * Declares a one-constant enum of runtime event actions, ENVIRONMENT_SETTINGS.
 */
package emds.epi.decl.server.event;

public enum EventActionRuntime {

  ENVIRONMENT_SETTINGS,
}
