/*
 * Declares the X509 authentication handler type, which decides whether a given certificate is
 * trusted.
 */
package emds.epi.impl.security;

import emds.epi.decl.server.security.AuthenticatorHandler;

import java.security.cert.Certificate;

public interface X509AuthenticationHandler extends AuthenticatorHandler 
{
	boolean isTrusted(Certificate certificateChain);
}
