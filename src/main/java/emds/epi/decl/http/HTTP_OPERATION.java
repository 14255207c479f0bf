/*
 * Request kinds a processor is registered for and checked against in supportsOperation.
 */
package emds.epi.decl.http;

public enum HTTP_OPERATION {
	HTTP_POST,
	HTTP_GET,
	HTTP_DELETE,
	HTTP_ANY;
}
