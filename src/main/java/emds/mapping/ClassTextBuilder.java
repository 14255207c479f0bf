/*
 * Builds the Java source text of a generated class body in the shared classBody buffer while
 * counting lines, so callers know where each piece of generated code ends up. Subclasses call the
 * write methods to append field declarations, default resets, null-checked assignments from a
 * local varValue, and name-based lookup lines. Each of these ends with addNewline, which keeps
 * currentLineNr in step with the text. makeClassName turns an arbitrary mapping name into a legal
 * Java identifier.
 */
package emds.mapping;

import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

public class ClassTextBuilder {

	/**
	 * @param mappingName
	 * @return a name that can be used for a variable or function
	 */
	protected static String makeClassName (String mappingName) {
		// Each character not allowed at its position, and every underscore, becomes '_' followed
		// by its decimal char code, so "my-map" gives "my_45map" and "_x" gives "_95x". An empty
		// name throws StringIndexOutOfBoundsException at charAt(0).
		StringBuilder builder = new StringBuilder ();
		char c = mappingName.charAt(0);
		if (Character.isJavaIdentifierStart(c) && c != '_') {
			builder.append(c);
		} else {
			int ordinal = c;
			builder.append('_');
			builder.append (ordinal);
		}
		for (int idx=1; idx < mappingName.length(); idx++) {
			c = mappingName.charAt(idx);
			if (Character.isJavaIdentifierPart(c) && c != '_') {
				builder.append(c);
			} else {
				int ordinal = c;
				builder.append('_');
				builder.append (ordinal);
			}
		}
		return builder.toString ();
	}
	
	/**
	 * Number of the line now being written, starting at 1. Only addNewline advances it, so a
	 * newline appended straight to classBody would leave it out of step with the text.
	 */
	private int currentLineNr;
	protected StringBuilder classBody = new StringBuilder ();

	protected ClassTextBuilder () {
		currentLineNr = 1;
	}

	public int getCurrentLineNr () {
		return currentLineNr;
	}

	protected void addNewline () {
		currentLineNr++;
		classBody.append ('\n');
	}

	/**
	 * Emits e.g. "public Foo name;" with only the simple class name, so the type must resolve
	 * through the generated class's imports or java.lang.
	 */
	protected void writeVarDecl (Parameter varDef) {
		Class typeClass = varDef.getJavaClass2();
		String className = typeClass.getSimpleName();
		String varName = varDef.getName();
		classBody.append ("public ");
		classBody.append (className);
		classBody.append (' ');
		classBody.append (varName);
		classBody.append (';');
		addNewline ();
	}

	/**
	 * Resets a field to a fixed default: false for a primitive BOOLEAN, 0 for other primitives, ""
	 * for STRING, and null for other simple types and for all non-simple types.
	 */
	protected void writeVarInit0 (Parameter varDef) {
		String varName = varDef.getName();
		BaseType varType = varDef.getType();
		classBody.append ("this.");
		classBody.append (varName);
		if (varType instanceof SimpleType) {
			classBody.append (" = ");
			Class cls = varDef.getJavaClass2();
			if (cls.isPrimitive()) {
				if (varType == SimpleTypes.BOOLEAN) {
					classBody.append ("false");
				} else {
					classBody.append ('0');
				}
			} else {
				if (varType == SimpleTypes.STRING) {
					classBody.append ("\"\"");
				} else classBody.append ("null");
			}
			classBody.append (';');
		} else {
			classBody.append (" = null;");
		}
		addNewline();
	}

	/**
	 * The emitted code expects a local varValue already filled in. A required variable throws
	 * ConfigurationException when it is null; an optional one is set to null instead.
	 */
	protected void writeVarInit (Parameter varDef) {
		String varName = varDef.getName();
		if (varDef.isRequired()) {
			classBody.append ("if (varValue == null) throw new ConfigurationException(\"required variable '");
			classBody.append(varName);
			classBody.append ("' has no value\");");
			addNewline();
			writeVarAssignment(varDef);
		} else {
			classBody.append ("if (varValue != null) {");
			addNewline ();
			writeVarAssignment(varDef);
			classBody.append ("} else this.");
			classBody.append (varName);
			classBody.append (" = null;");
			addNewline ();
		}
	}

	private void writeVarAssignment (Parameter varDef) {
		String varName = varDef.getName();
		BaseType varType = varDef.getType();
		classBody.append ("this.");
		classBody.append (varName);
		classBody.append (" = ");
		// Simple non-string types are converted through a SimpleTypes.cast method chosen by type
		// name. For a type named "int", a required variable gets castINT, while an optional
		// primitive gets castInt.
		if (varType instanceof SimpleType) {
			if (varType != SimpleTypes.STRING) {
				classBody.append ("SimpleTypes.cast");
				String simpleTypeName = varType.getTypename();
				if (varDef.isRequired()) {
					classBody.append (simpleTypeName.toUpperCase());
				} else {
					// it can actually be null
					Class cls = varType.getJavaClass2(false);
					if (cls.isPrimitive()) {
						// use Object as the type
						String suffix = Character.toUpperCase(simpleTypeName.charAt(0))+simpleTypeName.substring(1);
						classBody.append (suffix);
					} else {
						classBody.append (simpleTypeName.toUpperCase());
					}
				}

				classBody.append ("(varValue);");
				addNewline();
			} else {
				classBody.append ("varValue.toString();");
				addNewline ();
			}
		} else {
			// Non-simple types get a plain Java cast to the simple name of getJavaClass(), e.g.
			// "(Foo)varValue;".
			classBody.append ('(');
			Class typeClass = varType.getJavaClass();
			String typeClassName = typeClass.getSimpleName();
			classBody.append (typeClassName);
			classBody.append (')');
			// XXX: BaseTypes other than SimpleTypes are currently not checked
			classBody.append ("varValue;");
			addNewline();
		}
	}

	/**
	 * Emits one dispatch line of getValue, e.g. if (varname.equals("count")) return this.count;.
	 * For a required variable whose getJavaClass2(false) is primitive, the field is wrapped as new
	 * <object class>(this.count) so the method can return Object.
	 */
	protected void writeVariableCheck (Parameter var) {
		String varName = var.getName();
		BaseType varType = var.getType();
		classBody.append ("if (varname.equals("+"\""+varName+"\"))");
		classBody.append (" return ");
		if (var.isRequired()) {
			// primitives are returned wrapped in their object type
			Class prTypeClass = varType.getJavaClass2(false);
			if (prTypeClass.isPrimitive()) {
				classBody.append ("new ");
				Class objTypeClass = varType.getJavaClass();
				classBody.append (objTypeClass.getSimpleName());
				classBody.append ("(this.");
				classBody.append (varName);
				classBody.append (')');
			} else {
				classBody.append ("this.");
				classBody.append (varName);
			}
		} else {
			classBody.append ("this.");
			classBody.append (varName);
		}
		classBody.append (';');
		addNewline();
	}
}
