package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.message.Message;
import emds.mapping.EvaluationContext;
import emds.mapping.ExternalFunction;
import emds.mapping.OrchestraFunction;
import emds.util.type.ArgumentTypes;
import emds.util.type.SimpleType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class is used within the editor for loading the available external functions out of the class loaders.<br>
 * 
 */
public class FunctionLoader {

	private static Logger logger = Logger.getLogger("emds.mapping");

	/** Contains all method for a specificially defined orchestra function. */
	private HashMap<ExternalFunction, Method> orchestraFunctions = new HashMap<>(200);

	/** Contains all function definitions by extended signature. (for fast lookup) */
	private HashMap<String, ExternalFunction> namedFunctions = new HashMap<>(200);

	/** Contains all function definitions by XPath type signature (for lookup with the XPath interpreter). */
	private HashMap<String, ExternalFunction> xpathFunctions = new HashMap<>(200);

	private boolean functionsLoaded = false;

	private ClassLoader classLoader;

	public FunctionLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * @return the class loader for this scenario
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * signal reconstruction of the provided methods.
	 */
	public void reload() {
		// Only clears the flag. Entries from the previous load stay in the maps and are replaced
		// by key on the next load.
		functionsLoaded = false;
	}
	
	/**
	 * Loads the specified method (if available) in the current class loader, into the external function definition new.<br>
	 * This method maintins a list of all available orchestra functions.
	 * Based on a function defintion, the method is looked up in this list and for being found loaded into the external
	 * function definition.
	 * 
	 * @param function
	 * @return true if the method was found in the classloader
	 * 
	 * @throws EpiBaseException
	 */
	public boolean loadFunctionMethod(ExternalFunction function) throws EpiBaseException {
		// The method is set even when not found, so a method previously set on the function is
		// cleared to null.
		ensureFunctionsLoaded();
		Method loaded = orchestraFunctions.get(function);
		function.setMethod(loaded);
		return loaded != null;
	}

	/**
	 * Return an external function for the supplied XPath lookup (class name plus method name)
	 * 
	 * @param classname
	 * @param methodname
	 * @return the function definition
	 * 
	 * @throws EpiBaseException
	 */
	public ExternalFunction lookupFunction(String classname, String methodname) throws EpiBaseException {
		ensureFunctionsLoaded();
		// If two loaded functions share a full name, the one loaded later is returned.
		String simpleSignature = ExternalFunction.makeFullName(classname, methodname);
		return xpathFunctions.get(simpleSignature);
	}

	/**
	 * Return a loaded orchestra function defintion.<br>
	 * The defintion is computed via signature. (See {@link ExternalFunction#getSignature()}
	 * 
	 * @param signature
	 * @return the function or null
	 * @throws EpiBaseException
	 */
	public ExternalFunction getFunction(String signature) throws EpiBaseException {
		ensureFunctionsLoaded();
		return namedFunctions.get(signature);
	}

	/**
	 * Loads or creates a new meta definition to support defintion in the extended editor.
	 *
	 * @param signature
	 * @param className
	 * @param methodName
	 * @param params
	 * @return the new created function.
	 *
	 * @throws EpiBaseException
	 */
	public ExternalFunction getFunctionOrCreate(String signature, String className, String methodName, String params)
			throws EpiBaseException {
		ensureFunctionsLoaded();
		if (namedFunctions.containsKey(signature)) {
			return namedFunctions.get(signature);
		}

		// Unknown signatures get a placeholder that is not stored in any map, so each call creates
		// a new instance.
		ExternalFunction function = new ExternalFunction(className, methodName, false, "N/A", "N/A", "N/A", 0);

		// Example: "context,a,b" yields three entries. An empty string still yields one empty
		// name, while "," yields none, hence the length check.
		String[] paramSplit = params.split(",");

		if (paramSplit.length > 0) {
			Class<?>[] clsParams = new Class[paramSplit.length];
			for (int i = 0; i < paramSplit.length; i++) {
				clsParams[i] = getArgTypeFormName(paramSplit[i]);
			}
			function.addParameters(clsParams);
		}
		return function;
	}

	/**
	 * Maps the Arguments in a Function to xpath types.
	 *
	 * @param typeName
	 * @return The class
	 */
	public static Class<?> getArgTypeFormName(String typeName) {
		if (typeName.equals("context")) {
			return EvaluationContext.class;
		} else if (typeName.equals(ArgumentTypes.MESSAGE.getTypename())) {
			return Message.class;
		} else {
			return SimpleType.lookup(typeName).getJavaClass();
		}
	}

	/**
	 * Return a list of loaded functions.<br>
	 * 
	 * @return a map of orchestra function definitions
	 * @throws EpiBaseException
	 */
	public Set<ExternalFunction> getOrchestraFunctions() throws EpiBaseException {
		ensureFunctionsLoaded();
		// This is the map's live key set, not a copy. Removing from it removes the function from
		// the map.
		return orchestraFunctions.keySet();
	}

	/**
	 * Return a list of loaded functions for the specified java (jar) file.<br>
	 * If no such function exists, an empty list is returned.
	 * 
	 * @param file
	 * @return a list of function definitions for the supplied jar
	 * 
	 * @throws EpiBaseException
	 */
	public List<ExternalFunction> getOrchestraFunctions(Reference<JarFile> file) throws EpiBaseException {
		ensureFunctionsLoaded();
		Set<ExternalFunction> allFunctions = orchestraFunctions.keySet();
		List<ExternalFunction> result = new ArrayList<>(allFunctions.size());
		for (ExternalFunction func : allFunctions) {
			// Compared from the file's side, so file must not be null, and functions without a jar
			// file never match.
			if (file.equals(func.getJarFile())) {
				result.add(func);
			}
		}
		return result;
	}

	/**
	 * The flag is set only after loading returns. If the service lookup or the entry listing
	 * throws, the next call tries again.
	 */
	private void ensureFunctionsLoaded() throws EpiBaseException {
		if (functionsLoaded) {
			return;
		}
		final ArchiveService archiveService = ServiceRegistry.getServiceInstance(ArchiveService.NAME, ArchiveService.class);
		loadFunctions(archiveService.getEntriesForClassLoader(classLoader));
		functionsLoaded = true;
	}

	/**
	 * Perform loading of the external java functions.<br>
	 * The function checks all classes from the archive and selects all public static methods with the
	 * annotation @OrchestraFunction
	 * 
	 * @throws EpiBaseException
	 */
	private void loadFunctions(Collection<ArchiveEntry> entries) throws EpiBaseException {
		final String myClassName = this.getClass().getSimpleName();
		final String myMethodName = "loadFunctions";

		for (ArchiveEntry entry : entries) {
			// Each entry is handled on its own. Any Throwable, including one from checkValidity,
			// is logged and the loop moves on. Functions from the same class registered before the
			// failure stay in the maps.
			try {
				final Class<?> cls = classLoader.loadClass(entry.getClassName());
				// getMethods also lists inherited public methods, so static functions of a
				// superclass are registered with this class.
				for (Method method : cls.getMethods()) {
					final int modifiers = method.getModifiers();
					if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)) {
						OrchestraFunction annotation = method.getAnnotation(OrchestraFunction.class);
						if (annotation != null) {
							ExternalFunction func = new ExternalFunction(cls, method, annotation);
							func.checkValidity();
							// Without an owner the jar file stays unset, so
							// getOrchestraFunctions(file) never returns this function.
							if (entry.getOwner() != null) {
								func.setJarFile(entry.getOwner());
							}
							// A later function with an equal key overwrites the earlier one in
							// each of the three maps.
							orchestraFunctions.put(func, method);
							String signature = func.getSignature();
							namedFunctions.put(signature, func);
							xpathFunctions.put(func.getFullName(), func);
						}
					}
				}
			} catch (Throwable cnfe) {
				logger.logp(Level.WARNING, myClassName, myMethodName, "class not found: " + entry.getClassName(),
						cnfe);
			}
		}
	}
}
