/*
 * Declares an empty class that holds no state and defines no behavior.
 */
package emds.webservice.type;

public class EmitterContext
{
}
