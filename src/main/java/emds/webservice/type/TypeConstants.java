/*
 * Defines bit flags for the accessors a property needs; REQUIRES_READ_WRITE equals 3, both bits
 * set.
 */
package emds.webservice.type;

public interface TypeConstants {
    public static final int REQUIRES_SETTER = 1;
    public static final int REQUIRES_GETTER = 2;
    public static final int REQUIRES_READ_WRITE = REQUIRES_GETTER + REQUIRES_SETTER;
}
