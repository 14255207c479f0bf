/*
 * Turns Java arrays into an ArrayType, both plain array classes such as String[] and generic
 * arrays such as List<String>[] or T[]. The component type is analyzed recursively through
 * TypeAnalyzer under the same owning path, and the array's erased class is computed beside it.
 */
package emds.webservice.type.handler;

import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ArrayType;
import emds.webservice.type.ClassType;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.TypeHandler;
import emds.webservice.type.WSType;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Handles Java arrays and generic array types.
 */
public class ArrayHandler implements TypeHandler {

    public boolean isApplicable(Type javaType, AnalyzerConfig config) {
        if(javaType instanceof GenericArrayType) {
            return true;
        }
        if(javaType instanceof Class) {
            return ((Class)javaType).isArray();
        }
        return false;
    }
    
    public WSType createType(String owningPath,
            Map<String, ClassType> typeContext,
            Type javaType,
            Type containerType,
            ProgressIndicator progressIndicator,
            AnalyzerConfig config) throws WSException {
        
        Type componentType = null;
        if(javaType instanceof GenericArrayType) {
            GenericArrayType arrayType = (GenericArrayType)javaType;
            componentType = arrayType.getGenericComponentType();
        } else if (javaType instanceof Class) {
            Class<?> classType = (Class<?>)javaType;
            componentType = classType.getComponentType();
        }

        // The component is analyzed with a null container type, so a type variable in a generic
        // array such as T[] is not resolved against an enclosing class here.
        return new ArrayType(TypeAnalyzer.analyzeType(owningPath,
                typeContext,
                componentType,
                null,
                progressIndicator,
                config), rawClass(javaType));
    }

    /**
     * Erases a type to a Class. List<String> gives List. List<String>[] gives List[], by creating
     * a zero-length array of the erased component and taking its class. Anything else, such as a
     * type variable or wildcard, gives Object, so T[] yields Object[].
     */
    private static Class<?> rawClass(Type type) {
        if(type instanceof Class) {
            return (Class<?>)type;
        }
        if(type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType)type).getRawType());
        }
        if(type instanceof GenericArrayType) {
            Type component = ((GenericArrayType)type).getGenericComponentType();
            return Array.newInstance(rawClass(component), 0).getClass();
        }
        return Object.class;
    }
}
