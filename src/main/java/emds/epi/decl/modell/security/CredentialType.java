/*
 * Lists four credential kinds as enum constants.
 */
package emds.epi.decl.modell.security;

public enum CredentialType {
	TRUSTED_SERVER,
	CLIENT_LOGIN,
	TECHNICAL_LOGIN,
	Internal;
}
