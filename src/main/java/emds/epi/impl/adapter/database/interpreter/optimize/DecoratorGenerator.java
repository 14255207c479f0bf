/*
 * Prints Java source text for a wrapper that passes every public java.sql.ResultSet method on to a
 * field named inner. For each method, getMethodSignature writes the declaration and
 * createDecoratorBody writes the forwarding call. The two use the same argument names, arg0, arg1
 * and so on, so the pieces fit together when pasted into a class.
 */
package emds.epi.impl.adapter.database.interpreter.optimize;

import java.lang.reflect.Method;
import java.sql.ResultSet;

public class DecoratorGenerator {

    public static void main(String args[]) {

        Class<?> res = ResultSet.class;

        // getMethods also returns public methods inherited from super-interfaces, and reflection
        // does not fix their order.
        for (Method method : res.getMethods()) {
            System.out.println(getMethodSignature(method) + " { ");
            System.out.println(createDecoratorBody(method));
            System.out.println("}");
        }

    }

    /**
     * For a method with a result it returns "    return inner.getString(arg0);". For a void method
     * it leaves out "return" but keeps the indent.
     */
    public static String createDecoratorBody(Method method) {

        StringBuffer result = new StringBuffer();

        if (!method.getReturnType().equals(void.class)) {
            result.append("    return ");
        } else {
            result.append("    ");
        }

        result.append("inner.");
        result.append(method.getName());
        result.append("(");

        Class<?> params[] = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                result.append(",");
            }
            result.append("arg");
            result.append(i);
        }
        result.append(");");

        return result.toString();
    }

    /**
     * Uses simple type names, so imports are needed and generic type arguments do not appear. For
     * example, getString(int) becomes "public String getString(int arg0) throws SQLException".
     */
    public static String getMethodSignature(Method method) {
        StringBuffer result = new StringBuffer();

        result.append("public ");

        result.append(method.getReturnType().getSimpleName());
        result.append(" ");

        result.append(method.getName());
        result.append("(");

        Class<?> params[] = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                result.append(",");
            }
            result.append(params[i].getSimpleName());
            result.append(" ");
            result.append("arg");
            result.append(i);
        }
        result.append(")");

        Class<?> except[] = method.getExceptionTypes();

        if (except.length > 0) {
            result.append(" throws ");
            for (int i = 0; i < except.length; i++) {
                if (i > 0) {
                    result.append(",");
                }
                result.append(except[i].getSimpleName());
            }
        }
        return result.toString();

    }

}
