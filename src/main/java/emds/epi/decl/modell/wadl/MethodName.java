/*
 * Lists the HTTP verbs a method may use; names are matched exactly by valueOf, so the case must
 * agree.
 */
package emds.epi.decl.modell.wadl;

public enum MethodName {
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    TRACE,
    OPTIONS,
    PATCH;
}
