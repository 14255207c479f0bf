/*
 * Lists the three kinds a `Script` can carry; `serialize` writes the chosen name as its type
 * attribute.
 */
package emds.mapping.script;

public enum Type {
	BEFORE_ENTER,
	AFTER_ENTER,
	BEFORE_LEAVE,
}
