package emds.epi.decl.server.security;

/**
 * Marker for a reference to a security principal (a user or a group) as the expression and
 * worklist functions return it.
 */
public interface PrincipalReference
{
}
