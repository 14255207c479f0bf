/*
 * Invokes a mapping function through reflection. Each declared parameter is filled by evaluating
 * the argument expression of the same name and casting the result to the parameter type, and the
 * result of the reflective call is returned. Internal functions run on the MappingContext instance
 * itself, while external functions are invoked as static methods and may receive the context as
 * their first argument. Failures inside the call are rethrown as a TechnicalException carrying the
 * function's name.
 */
package emds.mapping.expr;

import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.AbstractFunction;
import emds.mapping.ExternalFunction;
import emds.mapping.FunctionDefinition;
import emds.mapping.InternalFunction;
import emds.mapping.MappingEncoder;
import emds.mapping.Parameter;
import emds.mapping.data.StructuredContent;
import emds.util.LocalizedStringRepository;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.stream.XMLStreamException;

/**
 *  contains a call to a method using reflection,
 *  for internal as well as external functions
 */
public class MethodCall extends AbstractFunctionCall {
	
	private AbstractFunction functionDef;
	private Method method;

	/**
	 * Selects a static call and the optional leading context argument; it stays false for calls
	 * built through the FunctionDefinition constructor.
	 */
	private boolean isExternal;

	public void init(Method m) {
		this.method = m;
	}

	/**
	 * Leaves the method unset, so init must supply it before evalToValue.
	 */
	public MethodCall(FunctionDefinition def) {
		super(def);
		this.functionDef = def;
	}
	
	protected String getReadableMethodName() {
		if (this.method.getName() != null) {
			return this.method.getName();
		}
		else {
			return getDescription();
		}
	}

	/**
	 * 
	 * creates a MethodCall instance of an already defined function
	 * used to clone MethodCall instances
	 * 
	 * @param def
	 */
	private MethodCall(AbstractFunction def)  {
		super(def);
		functionDef = def;
		// The kind is decided from the runtime class, so clone keeps external calls external.
		isExternal = (def instanceof ExternalFunction);
		if (this.isExternal) {
			method = ((ExternalFunction)def).getMethod();
		}
		else if (def instanceof InternalFunction) {
			method = ((InternalFunction)def).getMethod();
		}
	}

	public MethodCall(InternalFunction def) {
		super(def);
		functionDef = def;
		method = def.getMethod();
	}

	public MethodCall(ExternalFunction def) {
		super(def);
		this.isExternal = true;
		functionDef = def;
		method = def.getMethod();
	}

	public MethodCall clone() {
		// The declared type of functionDef selects the private AbstractFunction constructor; init
		// then copies the method, which also covers definitions of neither known kind.
		MethodCall result = new MethodCall(this.functionDef);
		result.init(this.method);
		return result;
	}

	public AbstractFunction getFunction() {
		return functionDef;
	}

	public String getMethodName() {
		return functionDef.getMethodName();
	}

	public Object evalToValue(StructuredContent source, MappingContext context) throws Exception {
		
		int parameterCount = functionDef.getParameterCount();

		// if there is an external function with a context parameter, we create an array
		// of size parameterCount+1 and put the context in front of the parameters
		int index = 0;
		Object[] arguments = null;		
		if (this.isExternal) {
			ExternalFunction externalFunction = (ExternalFunction)functionDef;
			if (externalFunction.hasContextParameter()) {
				// With a context parameter the array gets one extra slot; for example, two
				// parameters give three slots, with the context at 0 and the parameters at 1 and
				// 2.
				arguments = new Object[parameterCount+1];
				arguments[0] = context;
				index++;				
			}
		}
		if (arguments == null) {
			arguments = new Object[parameterCount];			
		}
		for (Parameter parameter : functionDef.getParameters()) {
			String parameterName = parameter.getSimpleName();
			Expression argExpr = lookupArgument(parameterName);
			Object value = null;
			if (argExpr != null) {
				Object arg = argExpr.evalToValue(source, context);
				value = parameter.castValue(arg);
			}
			// A missing or null-cast required argument skips the call entirely and yields null;
			// optional arguments are passed as null.
			if ((value == null) && (parameter.isRequired())) {
				return null;
			}
			arguments[index] = value;
			index += 1;
		}
		
		// execute the function
		try {
			if (this.isExternal) {
				// External methods are called with a null target, so they must be static; internal
				// ones run on the context, which is an InternalMappingFunctions.
				return this.method.invoke(null, arguments);
			}
			else {
				return this.method.invoke(context, arguments);				
			}
		} catch (Exception e) {
			Exception cause;
			// The exception thrown by the function itself becomes the cause, rather than the
			// reflection wrapper.
			if (e instanceof InvocationTargetException) {
				cause = (Exception)((InvocationTargetException)e).getCause();
			}
			else {
				cause  = e;
			}
			String funcName = null;
			// External functions are named by signature and internal ones by description.
			if (this.isExternal) {
				funcName = functionDef.getSignature();
			}
			else {
				funcName = functionDef.getDescription();
			}
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.an_error_occured_during_the_call_of_[{0}]", 
							new Object[] {funcName}),
					cause, true);
		}
	}

	@Override
	public void serialize(MappingEncoder encoder) throws XMLStreamException {
		
	}
}
