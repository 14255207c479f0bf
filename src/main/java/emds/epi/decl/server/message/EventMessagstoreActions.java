/*
 * Enumerates two message-store actions: creating a message and uploading one.
 */
package emds.epi.decl.server.message;

public enum EventMessagstoreActions {

	CREATE_MESSAGE,

	UPLOAD_MESSAGE;

}
