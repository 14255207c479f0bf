/*
 * Builds a deep copy of an object graph through public getter and setter pairs, so the copy holds
 * plain instances in place of whatever objects the getters hand back. A per-thread identity map
 * from source object to copy is shared across the recursion, so an object reached twice, including
 * through a cycle, maps to a single copy. The outermost call creates that map and removes it when
 * done. Strings, numbers, booleans, dates, enums and null pass through unchanged, while lists,
 * sets and maps are rebuilt with copied entries.
 */
package emds.util.hibernate;

import emds.epi.decl.exceptions.TechnicalException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deep copy classes. Sometimes it is neccessary to remove hibernate proxies and dependencies
 * especially when Hibernate Lazy proxies are returned by calling methods intstead of real
 * instances of java objects
 */
public class HibernateObjectAdjustMent {

    /**
     * Keys are compared by identity, not equals, so two equal but distinct source objects get
     * separate copies; null means no copy is in progress on this thread.
     */
    private static final ThreadLocal<Map<Object, Object>> COPIES = new ThreadLocal<Map<Object, Object>>();

    public static Object removeHibernateDependencies(Object objectToCopy) throws TechnicalException {
        boolean outermost = COPIES.get() == null;
        if (outermost) COPIES.set(new IdentityHashMap<Object, Object>());
        try {
            if (isBaseType(objectToCopy)) return objectToCopy;
            if (isCollection(objectToCopy)) return cloneCollections(objectToCopy);

            Class targetClass = objectToCopy.getClass();
            Object existing = COPIES.get().get(objectToCopy);
            if (existing != null) return existing;

            // The class needs an accessible no-argument constructor; a failure here ends up
            // wrapped in the TechnicalException below.
            Object targetObject = targetClass.newInstance();
            // The copy is registered before its fields are filled, so a cycle back to this object
            // returns this same, still partially filled, copy instead of recursing forever.
            COPIES.get().put(objectToCopy, targetObject);

            List<Field> fields = getAllFields(targetClass);
            for (Field field : fields) {
                Method getter = null;
                Method setter = null;
                try {
                    // Fields are looked up on the whole class hierarchy, but only public getters
                    // and setters count; a field lacking either, for example one with a getter but
                    // no setter, is silently left at its constructor value.
                    getter = targetClass.getMethod(makeGetMethodName(field));
                    setter = targetClass.getMethod(makeSetMethodName(field), field.getType());
                } catch (NoSuchMethodException e) {
                    continue;
                }

                Object value = getter.invoke(objectToCopy);
                setter.invoke(targetObject, removeHibernateDependencies(value));
            }
            return targetObject;

        } catch (Exception e) {
            // Failures from nested calls are wrapped again here, so one failing field deep in the
            // graph aborts the whole copy.
            throw new TechnicalException("Failed to copy object",e,false);
        } finally {
            if (outermost) COPIES.remove();
        }
    }



    private static Object cloneCollections(Object collectionObject) throws TechnicalException {
        // Only called after isCollection, so one of these branches always matches; the result type
        // is normalised to ArrayList, HashSet or HashMap whatever the source implementation was.
        if (collectionObject instanceof List) {
            List targetList = new ArrayList();
            for (Object entry: (List)collectionObject) {
                targetList.add(removeHibernateDependencies(entry));
            }
            return targetList;
        } else if (collectionObject instanceof Set) {
            Set targetSet = new HashSet();
            for (Object entry: (Set)collectionObject) {
                targetSet.add(removeHibernateDependencies(entry));
            }
            return targetSet;
        } else if (collectionObject instanceof Map) {
            Map targetMap = new HashMap();
            Map<Object,Object> sourceMap = (Map)collectionObject;
            for (Map.Entry<Object,Object> entry : sourceMap.entrySet()) {
                targetMap.put(removeHibernateDependencies(entry.getKey()), removeHibernateDependencies(entry.getValue()));
            }
            return targetMap;
        }
        return null;


    }

    private static String makeGetMethodName(Field field) {
        String name = field.getName();
        name = name.substring(0,1).toUpperCase()+name.substring(1);
        // Boolean and boolean fields map to is-getters, e.g. field "active" gives "isActive"; any
        // other field "name" gives "getName".
        if (field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)) return "is"+name;
        return "get"+name;
    }

    private static String makeSetMethodName(Field field) {
        String name = field.getName();
        name = name.substring(0,1).toUpperCase()+name.substring(1);
        return "set"+name;
    }

    private static boolean isBaseType(Object object) {
       if (object==null) return true;
       Class cls = object.getClass();
       if (cls.isPrimitive() || cls.isEnum()) return true;
       if (object instanceof String || object instanceof Number || object instanceof  Boolean || object instanceof java.util.Date) return true;
       return false;
    }

    private static boolean isCollection(Object object) {
       if ((object instanceof List) || (object instanceof Map) ||  (object instanceof Set)) return true;
       return false;
    }


    private static List<Field> getAllFields(Class targetClass) {
        List<Field> fields = new ArrayList<Field>();
        // Walks up to Object, collecting declared fields of every superclass, static ones
        // included.
        while (targetClass!=null) {
            for (Field field : targetClass.getDeclaredFields()) {
                fields.add(field);
            }
            targetClass=targetClass.getSuperclass();            
        }
        return fields;
    }



}
