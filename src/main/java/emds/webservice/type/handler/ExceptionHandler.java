/*
 * Maps any Throwable class to a ThrowableType built from the class, without analyzing its fields.
 */
package emds.webservice.type.handler;

import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.ThrowableType;
import emds.webservice.type.TypeHandler;
import emds.webservice.type.WSType;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Handles throwable types.
 */
public class ExceptionHandler implements TypeHandler {

    /**
     * Only plain Class objects are checked, so a type reached as a parameterized type is not
     * matched. Throwable itself and every exception or error class are.
     */
    public boolean isApplicable(Type javaType, AnalyzerConfig config) {
        if (!(javaType instanceof Class)) {
            return false;
        }
        if (Throwable.class.isAssignableFrom((Class) javaType)) {
            return true;
        }
        return false;
    }

    public WSType createType(String owningPath,
            Map<String, ClassType> typeContext,
            Type javaType,
            Type containerType,
            ProgressIndicator progressIndicator,
            AnalyzerConfig config) throws WSException {

        // The cast holds because isApplicable accepts only Class instances.
        Class<?> typeClass = (Class)javaType;

        return new ThrowableType(typeClass);
    }
}
