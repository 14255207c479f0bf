/*
 * Registers extra BaseType entries in the global BaseType registry: node iterator, node set,
 * single node, JDBC result set and void. It also keeps an ordered, duplicate-free collection of
 * the standard property types plus the first four of these. Static initializers run in textual
 * order, so the constants are set before the last block fills the collection. Callers can get the
 * types as an array or a set, or get the non-primitive Java classes to use as default imports.
 */
package emds.epi.impl.adapter.database;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.BaseType;
import emds.util.type.PropertyTypes;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ExtendedTypes {

	public final static BaseType NODE_ITERATOR;
	static {
		// Each type is registered first and then read back by name, so the constant holds whatever
		// instance the registry returns for that name.
		BaseType.addType(new BaseType("NodeIterator", NodeIterator.class, null, null));
		NODE_ITERATOR = BaseType.lookup("NodeIterator");
	}
	public final static BaseType NODE_SET;
	static {
		BaseType.addType(new BaseType("NodeSet", StructuredNodeSet.class, null, null));
		NODE_SET = BaseType.lookup("NodeSet");
	}
	public final static BaseType NODE;
	static {
		BaseType.addType(new BaseType("Node", StructuredNode.class, null, null));
		NODE = BaseType.lookup("Node");
	}
	public final static BaseType RESULTSET;
	static {
		BaseType.addType(new BaseType("ResultSet", ResultSet.class, null, null));
		RESULTSET = BaseType.lookup("ResultSet");
	}
	public final static BaseType ANY;
	static {
		// 'any' is only looked up here, not registered. Like VOID, it is left out of the
		// collection below.
		ANY = BaseType.lookup("any");
	}
	public final static BaseType VOID;
	static {
		BaseType.addType(new BaseType("void", void.class, null, null));
		VOID = BaseType.lookup("void");
	}

	/**
	 * The set rejects duplicates while the list keeps insertion order. add keeps the two in step.
	 */
	private static Set<BaseType> extendedTypes = new HashSet<>();

	private static ArrayList<BaseType> extendedTypeList = new ArrayList<>();
	static {
		for (BaseType type : PropertyTypes.values())
			add(type);
		add(NODE_ITERATOR);
		add(NODE_SET);
		add(NODE);
		add(RESULTSET);
	}

	private static void add(BaseType type) {

		if (extendedTypes.add(type))
			extendedTypeList.add(type);
	}

	/**
	 * @return all extended types
	 */
	public static BaseType[] values() {

		BaseType[] types = new BaseType[extendedTypeList.size()];
		return extendedTypeList.toArray(types);
	}

	/**
	 * @return the set of all types
	 */
	public static Set<BaseType> all() {

		// Returns the live set itself, so any change a caller makes is seen by later calls.
		return extendedTypes;
	}

	/**
	 * @return the java default imports for all extended types
	 */
	public static Class<?>[] defaultImports() {

		// Works in two passes. The first counts the non-primitive classes to size the array, and
		// the second fills it in list order. For example, a list holding one primitive-backed type
		// and one String-backed type gives an array of length one.
		Class<?>[] defaultImps = null;
		int i = 0;
		int count = 0;
		for (BaseType type : extendedTypeList)
			if (!type.getJavaClass2(false).isPrimitive())
				count++;
		defaultImps = new Class[count];
		for (BaseType type : extendedTypeList)
			if (!type.getJavaClass2(false).isPrimitive())
				defaultImps[i++] = type.getJavaClass2(false);
		return defaultImps;
	}
}
