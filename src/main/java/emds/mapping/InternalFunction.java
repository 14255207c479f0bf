/*
 * Wraps a reflected Java method as a mapping function. The constructor takes the result type and
 * nullability from the method's return type. addParameters names the parameters from a
 * comma-separated list. evalToValue invokes the method with the mapping context as receiver.
 */
package emds.mapping;

import emds.mapping.expr.MappingContext;
import emds.util.type.SimpleTypes;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class InternalFunction extends AbstractFunction {
    private String externalName;
    private String methodName;
    private Method method;

    @Override
    public Object evalToValue(MappingContext context, Object[] arguments) throws Exception {
        // When castArguments reports failure, the method is not invoked and the function yields
        // null.
        if (!castArguments(arguments))
        {
            return null;
        }
        // The context is the invocation target, so an instance method must belong to the context's
        // class; for a static method reflection ignores the receiver.
        return method.invoke(context, arguments);
    }

    public InternalFunction(Method method) {
        super("undefined internal function", "jdoe", "26.04.2008");
        this.method = method;
        this.methodName = method.getName();
        this.externalName = methodName;
        Class resultTypeClass = method.getReturnType();
        this.resultType = SimpleTypes.getType(resultTypeClass);
        // Only a non-primitive return type can produce null, so a method returning int is marked
        // non-nullable.
        nullable = !resultTypeClass.isPrimitive();
    }

    /**
     * Names are taken by position from the split list without trimming, so "a, b" gives the names
     * "a" and " b". A list with fewer names than the method has parameters throws
     * ArrayIndexOutOfBoundsException, and extra names are ignored.
     */
    public final void addParameters(String parameterList) {
        String[] parameterNames = parameterList.split(",");
        Class<?>[] parameterTypes = method.getParameterTypes();
        //parameters
        int parCnt = parameterTypes.length;
        parameters = new ArrayList<Parameter>(parCnt);
        int index = 0;
        for (Class<?> parameterType : parameterTypes) {
            String parName = parameterNames[index++];
            // Primitive parameters cannot receive null, so only those are marked required.
            boolean required = parameterType.isPrimitive();
            Parameter par = new Parameter(this, parName, parameterType, required);
            parameters.add(par);
        }
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public String getDisplayName() {
        return externalName;
    }

    public void setDisplayName(String name) {
        externalName = name;
    }

    public Method getMethod() {
        return method;
    }

    @Override
    public void removeParameter(Parameter parameter) {
        // Parameters mirror the reflected method signature, so they cannot be removed.
        throw new UnsupportedOperationException();
    }
}//InternalFunction
