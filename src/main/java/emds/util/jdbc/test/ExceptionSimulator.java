/*
 * Declares an empty public class with no fields or methods.
 */
package emds.util.jdbc.test;

public class ExceptionSimulator {

}
