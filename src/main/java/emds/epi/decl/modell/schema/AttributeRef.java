/*
 * An attribute reference that can tell whether use and a default value were given, by checking
 * those fields for null.
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public class AttributeRef extends AbstractAttribute implements SchemaReference {

	public AttributeRef(QName name, String use, String defaultRepr,boolean fixed) {
		super(name, use, defaultRepr,fixed);
	}
	
	public boolean definedUse() {
		return use!=null;
	}
	public boolean definedValue() {
		return defaultRepr!=null;
	}
}
