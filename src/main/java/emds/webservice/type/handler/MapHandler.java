/*
 * Maps parameterized Map types, including implementations such as HashMap<String, Integer>, to a
 * MapType holding the analyzed key and value types.
 */
package emds.webservice.type.handler;

import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.MapType;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.TypeHandler;
import emds.webservice.type.WSType;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public class MapHandler implements TypeHandler {
    
    private static Class<?>[] SUPPORTEC_COLLECTIONS = {
        Map.class
    };

    /**
     * Returns the first supported collection interface the raw type implements
     */
    private static Class<?> findCollectionClass(ParameterizedType type) {
        // Map is the only entry, so the lookup gives Map for any raw type assignable to it and
        // null for anything else.
        Class<?> owner = (Class<?>)type.getRawType();
        for (Class<?> collection : SUPPORTEC_COLLECTIONS) {
            if (collection.isAssignableFrom(owner)) {
                return collection;
            }
        }
        return null;
    }

    /**
     * A raw Map reached as a plain Class is not matched here.
     */
    public boolean isApplicable(Type javaType, AnalyzerConfig config) {
        if(!(javaType instanceof ParameterizedType)) {
            return false;
        }
        
        return findCollectionClass((ParameterizedType) javaType) != null;
    }

    public WSType createType(String owningPath,
        Map<String, ClassType> typeContext, 
        Type javaType, 
        Type containerType,
        ProgressIndicator progressIndicator, 
        AnalyzerConfig config) throws WSException  {

        ParameterizedType paramType = (ParameterizedType) javaType;

        // Type argument 0 is the key and argument 1 the value, analyzed in that order. Both use
        // the same owning path and a null container type, so a type variable such as K in Map<K,
        // V> is passed on unresolved.
        return new MapType(TypeAnalyzer.analyzeType(owningPath,
                typeContext, 
                paramType.getActualTypeArguments()[0], 
                null, 
                progressIndicator,
                config),
            TypeAnalyzer.analyzeType(owningPath,
                typeContext,
                paramType.getActualTypeArguments()[1],
                null,
                progressIndicator,
                config));
    }
}
