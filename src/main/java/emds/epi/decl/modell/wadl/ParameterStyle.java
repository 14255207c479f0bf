/*
 * Names the places where a parameter can appear; the names are lower-case and parsed with valueOf,
 * so "Query" does not match.
 */
package emds.epi.decl.modell.wadl;

public enum ParameterStyle {
    matrix,
    header,
    query,
    template,
    plain
}
