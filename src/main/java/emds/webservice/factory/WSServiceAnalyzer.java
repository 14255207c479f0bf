package emds.webservice.factory;

import emds.util.swing.EmptyProgressIndicator;
import emds.util.swing.ProgressIndicator;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.InterfaceDesc;
import emds.webservice.type.Operation;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.WSElement;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.soap.SOAPException;

import sofxt.framework.api.MethodDeclaration;

/**
 * Analyze the given class and return the structure to build a proxy or an exporter.
 *
 */
public class WSServiceAnalyzer {
	
	/**
	 * Create the given proxy to invoke the given URL with the authentication information.
	 * 
	 * @param url the remote webservice to post requests with SOAP message.
	 * @param classToAnalyze a class with annotated methods to provide input and output types for the SOAP calls.
	 * @param user basic authentication to contact with the remote host.
	 * @param password basic authentication to contact with the remote host.
	 * @return the object as proxy to invoke remote calls.
	 * @throws WSException
	 * @throws IllegalArgumentException
	 * @throws SOAPException
	 */
	public static <T> T createProxy(URL url, Class<T> classToAnalyze, String user, String password)
	throws WSException, IllegalArgumentException, SOAPException {
		// The same serializer config is used for requests and results. analyzeInterface rejects
		// non-interfaces, which Proxy.newProxyInstance could not implement anyway.
		InterfaceDesc wsInterface = analyzeInterface(classToAnalyze, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE, AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE);
		// The proxy implements only classToAnalyze, so the cast cannot fail.
		return classToAnalyze.cast(Proxy.newProxyInstance(classToAnalyze.getClassLoader(), new Class<?> [] {classToAnalyze}, new WSProxy(wsInterface, url, user, password)));
	}

	
	/**
	 * Analyze the given class to detect the corresponding web service interface. 
	 * Only the methods annotated with @ExportServiceMethod are taken. Use this to create classes that will respond
	 * to parse remote requests.
	 * 
	 * @param classToAnalyze to analyze.
	 * @return the corresponding interface description.
	 * @throws WSException exceptions on analyzing the given class.
	 */
	public static InterfaceDesc analyzeGenerallClass(Class<?> classToAnalyze) throws WSException {
		// Defaults: only annotated methods are taken, and interface inheritance is not followed.
		return analyzeGenerallClass(classToAnalyze, true, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE,AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE, false);
	}


	/**
	 * Analyze the given class to detect the corresponding web service interface. 
	 * If only annotated methods are wanted, the methods have to be annotated with @ExportServiceMethod.
	 * Use this to create classes that will respond to parse remote requests.
	 * 
	 * @param classToAnalyze to analyze.
	 * @param wantExportDecl wraps only methods with annotations.
	 * @return the corresponding interface description.
	 * @throws WSException exceptions on analyzing the given class.
	 */
	public static InterfaceDesc analyzeGenerallClass(Class<?> classToAnalyze, boolean wantExportDecl) throws WSException {
		return analyzeGenerallClass(classToAnalyze, wantExportDecl, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE, AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE, false);
	}

	/**
	 * Compute all methods visible for the given class.
	 * 
	 * @param classToAnalyze the class to investigate.
	 * @param wantInheritance want interface inheritance detection.
	 * @return set of all available methods.
	 */
	private static Set<Method> computeAllAvailableMethods(Class<?> classToAnalyze, boolean wantInheritance) {
		// The list serves as a breadth-first queue. Visited entries are kept rather than removed,
		// so contains() stops an interface reached by two paths from being walked twice.
		List<Class<?>> analyzeStack = new ArrayList<Class<?>>();
		Set<Method> methods = new HashSet<Method>();
		int currentPos = 0;
		analyzeStack.add(classToAnalyze);
		while (currentPos < analyzeStack.size()) {
			Class<?> classToObserve = analyzeStack.get(currentPos++);
			// Declared methods include non-public ones but none inherited from superclasses.
			// Superclasses are never walked; only super-interfaces are, and only while the
			// observed type is an interface.
			for (Method method : classToObserve.getDeclaredMethods()) {
				methods.add(method);
			}
			if (classToObserve.isInterface() && wantInheritance) {
				Class<?> [] interfacClasses = classToObserve.getInterfaces();
				if (interfacClasses != null) {
					for (Class<?> interfaceClass : interfacClasses) {
						if (!analyzeStack.contains(interfaceClass)) {
							analyzeStack.add(interfaceClass);
						}
					}
				}
			}
		}
		return methods;
	}

	/**
	 * Analyze the given class to detect the corresponding web service interface. 
	 * If only annotated methods are wanted, the methods have to be annotated with @ExportServiceMethod.
	 * Use this to create classes that will respond to parse remote requests.
	 * 
	 * @param classToAnalyze to analyze.
	 * @param wantExportDeclaration wraps only methods with annotations.
	 * @param progressIndicator displays some progress inside the swing test client environment. Do not use it.
	 * @param requestConfig the configuration to analyze.
	 * @param returnConfig the configuration to analyze. 
	 * @param wantInterfaceInheritance wants to detect also inherited methods.
	 * @return the corresponding interface description.
	 * @throws WSException exceptions on analyzing the given class.
	 */
	public static InterfaceDesc analyzeGenerallClass(Class<?> classToAnalyze, boolean wantExportDeclaration, ProgressIndicator progressIndicator, AnalyzerConfig requestConfig, AnalyzerConfig returnConfig, boolean wantInterfaceInheritance) throws WSException {
		// The namespace comes from the canonical name with dots turned into colons, e.g. a.b.Svc
		// becomes "a:b:Svc". Anonymous and local classes have no canonical name and so cannot be
		// analyzed.
		InterfaceDesc result = new InterfaceDesc(classToAnalyze.getCanonicalName().replace('.', ':'), classToAnalyze.getSimpleName());
		for (Method method : computeAllAvailableMethods(classToAnalyze, wantInterfaceInheritance)) {
			// Without the export requirement, every collected method is analyzed, private ones
			// included.
			if (wantExportDeclaration && method.getAnnotation(ExportServiceMethod.class) == null) {
				continue;
			}
			analyzeMethode(result, method, progressIndicator, requestConfig, returnConfig);
		}
		return result;
	}

	/**
	 * Analyze the given interface to detect the corresponding web service interface. 
	 * Only the methods annotated with @ExportServiceMethod are taken. You should use 
	 * this method to create proxy that calls a remote side.
	 * 
	 * @param classToAnalyze to analyze.
	 * @return the corresponding interface description.
	 * @throws WSException exceptions on analyzing the given class.
	 */
	public static InterfaceDesc analyzeInterface(Class<?> classToAnalyze) throws WSException {
		return analyzeInterface(classToAnalyze, new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE, AnalyzerConfig.CONFIG_GETTER_SETTER_SERIALIZABLE);
	}
	
	/**
	 * Analyze the given interface to detect the corresponding web service interface. 
	 * Only the methods annotated with @ExportServiceMethod are taken. You should use 
	 * this method to create proxy that calls a remote side.
	 * 
	 * @param classToAnalyze to analyze.
	 * @param progressIndicator displays some progress inside the swing test client environment. Do not use it.
	 * @param requestConfig the configuration to analyze.
	 * @param returnConfig the configuration to analyze. 
	 * @return the corresponding interface description.
	 * @throws WSException exceptions on analyzing the given class.
	 */
	public static InterfaceDesc analyzeInterface(Class<?> classToAnalyze, ProgressIndicator progressIndicator, AnalyzerConfig requestConfig, AnalyzerConfig returnConfig) throws WSException {
		// getMethods also returns public methods inherited from super-interfaces, so those take
		// part when annotated.
		InterfaceDesc result = new InterfaceDesc(classToAnalyze.getCanonicalName().replace('.', ':'), classToAnalyze.getSimpleName());
		if (!classToAnalyze.isInterface()) {
			throw new WSException("Only interface could be proxied");
		}
		for (Method method : classToAnalyze.getMethods()) {
			if (method.getAnnotation(ExportServiceMethod.class) != null) {
				analyzeMethode(result, method, progressIndicator, requestConfig, returnConfig);
			}
		}
		return result;
	}

	/**
	 * Work with the given method to detect it. Be sure that all types that used for
	 * parameter or have been used will be registered to be resolved later.
	 * 
	 * @param resultContainer the interface to put the operation to.
	 * @param method to investigate.
	 * @param progressIndicator ingnore it.
	 * @param requestConfig the configuration to analyze.
	 * @param returnConfig the configuration to analyze. 
	 * @throws WSException on any errors wile analyzing the given class.
	 */
	private static void analyzeMethode(InterfaceDesc resultContainer, Method method, ProgressIndicator progressIndicator, AnalyzerConfig requestConfig, AnalyzerConfig returnConfig) throws WSException {
		Operation operation = new Operation(method);
		ExportServiceMethod extService = method.getAnnotation(ExportServiceMethod.class);
		MethodDeclaration methodDecl = method.getAnnotation(MethodDeclaration.class);
		String [] paramNames = null;
		int counter = 0;
		// When both annotations are present, ExportServiceMethod's names take precedence over
		// MethodDeclaration's.
		if (extService != null) {
			// Joining and re-splitting lets each annotation entry hold one name or a comma list.
			// {"a, b", "c"} becomes "a, b,c" and then "a", "b", "c" after trimming.
			paramNames = String.join(",", extService.parameterNames()).split(",");
			for (int i = 0; i < paramNames.length; ++i) {
				paramNames[i] = paramNames[i].trim();
			}
		} else if (methodDecl != null) {
			paramNames = String.join(",", methodDecl.parameterNames()).split(",");
			for (int i = 0; i < paramNames.length; ++i) {
				paramNames[i] = paramNames[i].trim();
			}
		}
		String paramOffset="";
		for (Type parameter : method.getGenericParameterTypes()) {
			String name = null;
			if (paramNames != null && (counter < paramNames.length)) {
				name = paramNames[counter++];
			}
			// Without usable names the parameters are called by position, e.g. "param0", "param1".
			if (name == null || name.length() == 0) {
				name = "param" + counter++;
			}
			operation.addParameter(new WSElement(name,
					TypeAnalyzer.analyzeType(method.getName() + "(" + paramOffset + ", X", resultContainer.getTypeContext(), parameter, null, progressIndicator, requestConfig),
					parameter instanceof GenericArrayType, true, "Parameter " + name));
			// The label passed to the type analyzer marks the parameter position. It grows by
			// "...," per earlier parameter, e.g. "foo(, X" and then "foo(...,, X".
			paramOffset= paramOffset + "...,";
		}
		// The return type is analyzed with returnConfig, while the parameters use requestConfig.
		operation.setReturnType(TypeAnalyzer.analyzeType("Response of method " + method.getName() + ": <returnvalue>", resultContainer.getTypeContext(), method.getGenericReturnType(), null, progressIndicator, returnConfig));
		// The operation is registered only after all of its parameter and return types have been
		// put into the type context.
		resultContainer.addOperation(operation);
	}
}
