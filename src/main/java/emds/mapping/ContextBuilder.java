/*
 * Generates the source of a MappingContext subclass with one public field per mapping variable and
 * compiles it with Janino. The constructor writes the field declarations and, when there are
 * variables, the initialize, clearVariables and getValue methods. addMethod appends further
 * function bodies and returns the updated line number. compile passes the buffered text to
 * ClassBodyEvaluator together with the fixed imports and the parent class loader, so every method
 * must be added before compile is called.
 */
package emds.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.data.StructuredNode;
import emds.mapping.expr.MappingContext;
import emds.util.Base64Binary;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.codehaus.janino.ClassBodyEvaluator;
import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.LocatedException;

public class ContextBuilder extends ClassTextBuilder {
	private static Logger logger = Logger.getLogger("emds.mapping");
	private static final String packagename = "emds.mapping.generated";
	/**
	 * The generated text names these types by simple name, e.g. ConfigurationException,
	 * SimpleTypes and VariableContainer, and they resolve only through these default imports. A
	 * new type named that way must be added here.
	 */
	private static String[] imports = {
		StructuredNode.class.getCanonicalName(),
		SimpleType.class.getCanonicalName(),
		SimpleTypes.class.getCanonicalName(),
		Base64Binary.class.getCanonicalName(),
		EpiBaseException.class.getCanonicalName(),
		ConfigurationException.class.getCanonicalName(),
		BigDecimal.class.getCanonicalName(),
		BigInteger.class.getCanonicalName(),
		XMLGregorianCalendar.class.getCanonicalName(),
		Duration.class.getCanonicalName(),
		Message.class.getCanonicalName(),
		MessageList.class.getCanonicalName(),
		VariableContainer.class.getCanonicalName()
	};
	/**
	 * Arrays.asList gives a fixed-size view backed by the array, so add or remove on the result
	 * throws UnsupportedOperationException.
	 */
	public static List<String> getImports () {
		return Arrays.asList(ContextBuilder.imports);
	}
	private ClassLoader classLoader;
	private String className;

	/**
	 * The class name comes from makeClassName, so a mapping "my-map" compiles as
	 * emds.mapping.generated.my_45map. With no variables, no methods are generated here and the
	 * body holds only what addMethod appends.
	 */
	public ContextBuilder (ClassLoader classLoader, String mappingName, List<Parameter> varDefs)  {
		this.classLoader = classLoader;
		className = makeClassName(mappingName);
		for (Parameter varDef : varDefs) {
			writeVarDecl(varDef);
		}
		if (! varDefs.isEmpty()) {
			writeInitMethod(varDefs);
			writeClearMethod (varDefs);
		}
		// public Object getValue (String name)
		if (! varDefs.isEmpty()) {
			writeGetValueMethod(varDefs);
		}
	}

	private void writeClearMethod (List<Parameter> varDefs) {
		classBody.append ("public void clearVariables () {");
		addNewline ();
		for (Parameter varDef : varDefs) {
			writeVarInit0 (varDef);
		}
		classBody.append ("}");
		addNewline ();
	}

	/**
	 * super.initialize runs before any field is set. INPUT and IN_OUT variables are read from
	 * localVars by name into varValue and then assigned through writeVarInit, which throws for a
	 * missing required value. All other usage patterns get their default values.
	 */
	private void writeInitMethod (List<Parameter> varDefs) {
		classBody.append ("public void initialize (");
		String clsName = VariableContainer.class.getSimpleName();
		classBody.append (clsName);
		classBody.append (" localVars) throws EpiBaseException {");
		addNewline ();
		classBody.append ("super.initialize(localVars);");
		addNewline ();
		classBody.append ("Object varValue;");
		addNewline ();
		for (Parameter parameter : varDefs) {
			Parameter.UsagePattern usagePattern = parameter.getUsagePattern();
			if (usagePattern == Parameter.UsagePattern.INPUT || usagePattern == Parameter.UsagePattern.IN_OUT) {
				classBody.append ("varValue = localVars.getVariable(\"");
				String varName = parameter.getName();
				classBody.append (varName);
				classBody.append ("\");");
				addNewline ();
				writeVarInit (parameter);
			} else {
				writeVarInit0 (parameter);
			}
		}
		classBody.append ('}');
		addNewline();
	}

	/**
	 * Unknown names fall through the chain of name checks to super.getValue.
	 */
	private void writeGetValueMethod (List<Parameter> vars) {
		classBody.append ("public Object getValue (String varname) {");
		addNewline ();
		for (Parameter var : vars) {
			writeVariableCheck (var);
		}
		classBody.append ("return super.getValue (varname);");
		addNewline ();
		classBody.append ("}");
		addNewline ();
	}

	/**
	 * Append this method to the class
	 *
	 * @param def the generated "method"
	 * @param currentLine The line number in the context class
	 * @return The new line number in the context class
	 */
	public int addMethod (FunctionDefinition def, int currentLine) {
		return def.serialize (classBody, currentLine);
	}

	public String getClassBody () {
		return classBody.toString ();
	}

	@SuppressWarnings ({"SuspiciousMethodCalls", "unchecked"})
	public Class<MappingContext> compile () throws LocatedException, CompileException, IOException {
		// The class extends MappingContext and loads through the given class loader. The body is
		// logged at FINE before cook, so the generated text is visible even when cook throws
		// CompileException.
		ClassBodyEvaluator be = new ClassBodyEvaluator();
		Class clazz = MappingContext.class;
		be.setExtendedType (clazz);
		be.setDefaultImports (imports);
		be.setParentClassLoader(classLoader);
		be.setClassName(packagename + "." + className);
		String body = getClassBody ();
		logger.fine(body);
		Reader reader = new StringReader (body);
		be.cook(reader);
		return (Class<MappingContext>) be.getClazz();
	}
}
