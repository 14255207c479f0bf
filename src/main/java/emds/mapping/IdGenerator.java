/*
 * Declares a single-method source of integer identifiers.
 */
package emds.mapping;

public interface IdGenerator {
    int nextId();
}
