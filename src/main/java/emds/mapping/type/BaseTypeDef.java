/*
 * Keeps one shared definition for each SimpleTypes value, built once in a static block and keyed
 * by type name. Because makeClone returns the same instance, copies share it and hasEqualStructure
 * can compare by identity. These definitions carry no restrictions or annotation.
 */
package emds.mapping.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

public class BaseTypeDef implements SimpleTypeDefInterface {

	private static final HashMap<String, BaseTypeDef> predefined = new HashMap<String, BaseTypeDef>();

	static {
		for (SimpleType simpleType : SimpleTypes.values()) {
			predefined.put(simpleType.getTypename(), new BaseTypeDef(simpleType));
		}		
	}

	/**
	 * An unknown type name yields null.
	 */
	public static BaseTypeDef lookupSimpleType(SimpleType type) { return predefined.get(type.getTypename()); }
	public static BaseTypeDef lookupSimpleType(String localTypeName) { return predefined.get(localTypeName); }

	public SimpleType base;

	private BaseTypeDef(SimpleType base) {
		this.base = base;
	}

	@Override
	public SimpleTypeDefInterface makeClone() {
		return this;		
	}

	@Override
	public SimpleType getBaseType() {
		return this.base;
	}

	@Override
	public String toString() { return "BaseTypeDef " + base.getTypename(); }

	@Override
	public boolean isRestricted() { return false; }

	@Override
	public Restriction lookupRestriction(String tagname) { return null; }

	@Override
	public XMLSchemaAnnotation getAnnotation() { return null; }

	@Override
	public void checkRestrictions(QName nodeName, Object value) throws TechnicalException {
		// A null value fails as required; otherwise the value must be castable by the base type,
		// and a failing empty string is reported as missing rather than bad.
		if (value == null) throw new TechnicalException(LocalizedStringRepository.get("exception.required_value_in_{0}", new Object[]{nodeName}), false);
		try {
			base.cast(value);
		}
		catch (Exception e) {
			if (value instanceof String && ((String)value).length() == 0) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.missing_value_for_{0}", new Object[]{nodeName}), false);
			}
			throw new TechnicalException(LocalizedStringRepository.get("exception.bad_value_{0}_for_{1}", new Object[]{value, nodeName}), false);
		}
	}

	@Override
	public List<Restriction> getRestrictions() {
		return Collections.emptyList();
	}

	@Override
	public boolean hasEqualStructure(SimpleTypeDefInterface other) {
		// Identity suffices because the private constructor is called only from the static block,
		// which creates one instance per base type.
		return this == other;
	}
}
