/*
 * Base for per-protocol binding data; clone makes a shallow copy of the fields.
 */
package emds.util.wsdl;

public class BindingSpecific implements Cloneable
{
	@Override
	protected Object clone() throws CloneNotSupportedException {		
		return super.clone();
	}
}
