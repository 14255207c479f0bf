/*
 * Maps parameterized List and Set types, including implementations such as ArrayList<String>, to a
 * ListSetType. The ListSetType records which of the two interfaces matched and holds the analyzed
 * element type. When the element type is a type variable, it is resolved from the container type
 * the caller passes in, such as a generic superclass.
 */
package emds.webservice.type.handler;

import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.ListSetType;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.TypeHandler;
import emds.webservice.type.WSType;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles List & Sets collection types.
 */
public class ListSetHandler implements TypeHandler {

    private static Class<?>[] SUPPORTEC_COLLECTIONS = {
        List.class, Set.class
    };

    /**
     * Returns the first supported collection interface the raw type implements
     */
    private static Class<?> findCollectionClass(ParameterizedType type) {
        Class<?> owner = (Class<?>)type.getRawType();
        // List is checked before Set, so a raw type implementing both is treated as a List. A raw
        // type implementing neither gives null.
        for (Class<?> collection : SUPPORTEC_COLLECTIONS) {
            if (collection.isAssignableFrom(owner)) {
                return collection;
            }
        }
        return null;
    }

    /**
     * A raw List or Set reached as a plain Class is not matched here.
     */
    public boolean isApplicable(Type javaType, AnalyzerConfig config) {
        if (!(javaType instanceof ParameterizedType)) {
            return false;
        }

        return findCollectionClass((ParameterizedType) javaType) != null;
    }

    private Type inferTypeForContainerElement(ParameterizedType javaType,
            Type containerType) {
        // Take a field List<T> declared in Base and reached through Sub extends Base<String>: the
        // container is Base<String>, and its first type argument, String, is used. If the
        // container is not parameterized, the type variable itself is returned.
        if (javaType.getActualTypeArguments()[0] instanceof TypeVariable) {
            TypeVariable typeVariable = (TypeVariable)
                    javaType.getActualTypeArguments()[0];

            if (containerType instanceof ParameterizedType) {
                ParameterizedType containerParamType =
                        (ParameterizedType) containerType;
                return containerParamType.getActualTypeArguments()[0];
            } else {
                //can't resolve
            }
        }

        return javaType.getActualTypeArguments()[0];
    }

    public WSType createType(String owningPath,
            Map<String, ClassType> typeContext,
            Type javaType,
            Type containerType,
            ProgressIndicator progressIndicator,
            AnalyzerConfig config) throws WSException {
        ParameterizedType paramType = (ParameterizedType) javaType;
        
        // The element type is analyzed under the same owning path with a null container, so the
        // resolution above is the only one done for it.
        return new ListSetType(
                findCollectionClass(paramType), 
                TypeAnalyzer.analyzeType(owningPath,
                typeContext,
                inferTypeForContainerElement(paramType, containerType),
                null,
                progressIndicator,
                config));
    }
}
