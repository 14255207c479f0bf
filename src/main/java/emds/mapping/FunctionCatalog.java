/*
 * Builds a static registry of the public methods of MappingContext when the class is loaded. The
 * static block first wraps every method from getMethods in an InternalFunction, keyed by Java name
 * in methodMap. The describeMethod calls then add a description, parameter names and, where given,
 * a display name and return type to a chosen subset, and register those functions in
 * externalNameMap. The maps are declared above the static block; Java runs static initializers in
 * textual order, so both maps exist before the block fills them. Lookups are plain map reads that
 * return null for unknown names.
 */
package emds.mapping;

import emds.mapping.expr.MappingContext;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Only static members; the private constructor stops instantiation.
 */
public final class FunctionCatalog {
	
	private FunctionCatalog() {
		// prevent instantiation
	}

	/**
	 * Registers the function under the given name. A later registration with the same name
	 * replaces the earlier one in externalNameMap. If the name has no public method in
	 * MappingContext, func is null and setDescription throws NullPointerException, which makes
	 * class initialization fail.
	 */
	private static void addFunction(InternalFunction func, String externalName, String parameterNames, String description) {
		func.setDescription(description);
		externalNameMap.put(externalName, func);
		func.addParameters(parameterNames);
	}

	/**
	 * Used when the function keeps its Java name and the return type needs no override.
	 */
	private static void describeMethod(String name, String parameterNames, String description) {
		InternalFunction func = methodMap.get(name);
		addFunction(func, name, parameterNames, description);
	}
	
	/**
	 * Sets the return type explicitly, for example SimpleTypes.DATE for parseDate.
	 */
	private static void describeMethod(String name, SimpleType returnType, String parameterNames, String description) {
		InternalFunction func = methodMap.get(name);
		func.setType(returnType);
		addFunction(func, name, parameterNames, description);
	}
	
	/**
	 * With a display name, the function can be found through lookupMethod only under that name,
	 * not under its Java name.
	 */
	private static void describeMethod(String name, String externalName, String parameterNames, String description) {
		InternalFunction func = methodMap.get(name);
		func.setDisplayName(externalName);
		addFunction(func, externalName, parameterNames, description);
	}
	
	/**
	 * Combines a display name with an explicit return type, as used for current-date.
	 */
	private static void describeMethod(String name, String externalName, SimpleType returnType, String parameterNames, String description) {
		InternalFunction func = methodMap.get(name);
		func.setDisplayName(externalName);
		func.setType(returnType);
		addFunction(func, externalName, parameterNames, description);
	}
	
	// all functions, key is the java-name
	private static Map<String, InternalFunction> methodMap = new HashMap<String, InternalFunction>();
	
	// all functions, key is the display-name
	private static Map<String, InternalFunction> externalNameMap = new HashMap<String, InternalFunction>();
	
	static {
		Class<MappingContext> functions = MappingContext.class;
		// getMethods also returns public methods inherited from superclasses. Overloaded methods
		// share one name, and put keeps only the one that comes last in the array, whose order is
		// not fixed.
		Method methods[] = functions.getMethods();
		for(Method method: methods) {
			String methodName = method.getName();
			InternalFunction func = new InternalFunction(method);
			methodMap.put(methodName, func);
		}
		describeMethod("trim"                    ,                                        "str",  "remove leading and trailing spaces");
		describeMethod("replace"                 ,                         "string,oldstr,newstr",  "replace each substring of first argument that matches the second argument with the third argument");
		describeMethod("translateCharacters"     , "translate",                "string,fromchr,tochr",  "replace each character from second argument occurring in first argument by its replacement in third argument");
		describeMethod("formatInteger"           ,                                "value,format",  "create string from integral number (format given according to java.text.DecimalFormat e.g. '00000')");
		describeMethod("formatDecimal"           ,                              "value,format",  "create string from decimal number (format given according to java.text.DecimalFormat (with automatically adapted decimal and group separator)");
		describeMethod("toDouble"                , "number",   "str",  "convert string to double precision number");
		describeMethod("toDecimal"               ,                                         "str",  "convert string to decimal number");
		describeMethod("toInteger"               ,                                        "str",  "convert string to int");
		describeMethod("toLong",                                                        "str", "convert string to long");
		describeMethod("toBigInteger",                                                  "str", "convert string to big integer");
		describeMethod("parseDecimal"            ,										"str,pattern",  "convert string to decimal number; format is specified as defined in java.text.DecimalFormat (with automatically adapted decimal and group separator)");
		describeMethod("parseDouble"             ,                                      "str,pattern",  "convert string to double precision number; format is specified as defined in java.text.DecimalFormat (with automatically adapted decimal and group separator)");
		// A SimpleType in second position selects the overload that overrides the return type.
		describeMethod("parseDate"               , SimpleTypes.DATE,                     "str,pattern",  "create xmlDate from string according to given format (see java.text.SimpleDateFormat e.g. yyyy.MM.dd means year.month.day)");
		describeMethod("parseTime"               , SimpleTypes.TIME,                     "str,pattern",  "create xmlTime from string according to given format (see java.text.SimpleDateFormat e.g. HH:mm:ss means hour:minute:seconds)");
		describeMethod("parseDatetime"           , SimpleTypes.DATETIME,                 "str,pattern",  "create xmlDateTime from string according to given format (see java.text.SimpleDateFormat e.g. yyyy.MM.dd-HH:mm:ss means year.month.day-hour:minute:seconds)");
		describeMethod("parseSapDate"            , SimpleTypes.DATE,                     "datestr",    "create xmlDate from SAP date string");
		describeMethod("parseSapDatetime"        , SimpleTypes.DATETIME,                 "datestr,timestr", "create xmlDateTime from a SAP date string and a SAP time string");
		describeMethod("formatDate",                                                     "date,format", "create string from xmlDate in given format (see java.text.SimpleDateFormat e.g. yyyy.MM.dd means year.month.day");
		describeMethod("formatDateTime"          , "dt,format",                          "create string from xmlDateTime, xmlDate or xmlTime in given format (see java.text.SimpleDateFormat e.g. yyyy.MM.dd-HH:mm:ss means year.month.day-hour:minute:seconds");
		describeMethod("addDaysToDate",                SimpleTypes.DATE,                "date,days",   "add days to date; subtract if days is negative");
		describeMethod("getDate",                          SimpleTypes.DATE,            "datetime",   "get the date part of a datetime value");
		describeMethod("getTime",                          SimpleTypes.TIME,            "datetime",   "get the time part of a datetime value");
		describeMethod("not"                     ,                                          "bool",  "returns true if its argument is false, and false otherwise");
		describeMethod("concatStrings"           , "concat",                       "str1,str2",  "returns the concatenation of its arguments"); 
		describeMethod("stringContains"          , "contains",                 "str,member",  "returns true if the first argument string contains the second argument string");
		describeMethod("stringStartsWith"        , "starts-with",                "str,prefix",  "returns true if the first argument string starts with the second argument string");
		describeMethod("stringEndsWith"          , "ends-with",                    "str,suffix",  "returns true if the first argument string ends with the second argument string");
		describeMethod("substring"               , "str,idx,length",         "returns the substring of the first argument starting at the position specified in the second argument with length specified in the third argument");
		describeMethod("substringBefore"         , "substring-before",         "str,after",  "returns the substring of the first argument before the first occurrence of the second argument");
		describeMethod("substringAfter"          , "substring-after",        "str,before",  "returns the substring of the first argument after the first occurrence of the second argument");
		describeMethod("stringLength"            , "string-length",                      "str",  "returns the number of characters in the string");
		describeMethod("stringToUpper"           , "upper-case",                         "str",  "Converts the string argument to upper-case");
		describeMethod("stringToLower"           , "lower-case",                         "str",  "Converts the string argument to lower-case");
		describeMethod("rpadString"              , "rpad",                            "str,len,fill",  "fill up a string on the right to a certain length");
		describeMethod("lpadString"              , "lpad",                            "str,len,fill",  "fill up a string on the left to a certain length");
		describeMethod("cutString"               , "cut",                             "str,maxLength",  "Cuts a string to a certain length");
		// An empty parameter string is passed for functions that take no arguments.
		describeMethod("getCurrentSourcePosition", "position",                            "",  "get context position");
		describeMethod("getFilterPos"            , "getFilterPos",                        "",  "get position of filter element");
		// Five arguments select the overload with both a display name and a return type.
		describeMethod("getCurrentDate"          , "current-date",   SimpleTypes.DATE,                          "",  "returns the current date");
		describeMethod("getCurrentTime"          , "current-time",   SimpleTypes.TIME,                          "",  "returns the current time");
		describeMethod("getCurrentDateTime"      , "current-dateTime", SimpleTypes.DATETIME,                        "",  "returns the current dateTime");
		describeMethod("newSegnum"               ,                                         "",  "increment current segment number and return it");
		describeMethod("setSegnum"               , "segnum",                              "store segment number and return 1");
		describeMethod("getPSegnum"              ,                                        "",  "return parent segment number");

		describeMethod("extractFirst"            ,                    "sdata,argLen", "store argument return left substring and set extractPos");
		describeMethod("extractNext"             ,                    "argLen", "return substring starting from extractPos and increase extractPos");
		describeMethod("newDocnum"               ,                                         "",  "create new DOCNUM"); 
		describeMethod("getOrchestraInstanceUID" ,                                         "",  "get unique UID of this orchestra instance");
		describeMethod("buildPN", "familyName,givenName,middleName,namePrefix,nameSuffix", "build DICOM Person name from its elements");
	}

	/**
	 * Return the InternalFunction for the given Java-name
	 *
	 * @param name the name of a method in MappingContext
	 * @return the InternalFunction holding the Method object
	 */
	public static InternalFunction getMethod(String name) {
		// Finds any public method of MappingContext, including methods never passed to
		// describeMethod.
		return methodMap.get(name);
	}

	/**
	 * Return the InternalFunction for the given external ('pretty') name
	 *
	 * @param externalName the display name of a function
	 * @return the InternalFunction holding the Method object
	 */
	public static InternalFunction lookupMethod(String externalName) {
		// Only functions registered through describeMethod can be found here. Those described
		// without a display name are keyed by their Java name.
		return externalNameMap.get(externalName);
	}

}
