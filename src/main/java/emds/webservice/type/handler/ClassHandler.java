/*
 * Builds a ClassType model of a Java class by collecting its instance fields up the superclass
 * chain, looking up a getter and setter for each, and recursively analysing each field's generic
 * type through TypeAnalyzer. The shared typeContext map, keyed by canonical name, receives the new
 * ClassType before any field is analysed, so repeated or self-referencing types resolve to a
 * WSTypeReference instead of being analysed again. isApplicable limits the handler to Class
 * instances and, when the config asks for serializable types, to Serializable ones. A field whose
 * required accessor is missing is reported through the progress indicator and left out of the
 * element and method lists.
 */
package emds.webservice.type.handler;

import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.SimpleValueObject;
import emds.webservice.factory.WSException;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassField;
import emds.webservice.type.ClassType;
import emds.webservice.type.TypeAnalyzer;
import emds.webservice.type.TypeHandler;
import emds.webservice.type.WSElement;
import emds.webservice.type.WSType;
import emds.webservice.type.WSTypeReference;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sofxt.framework.api.OrchestraDocumentation;

/**
 * Generic class handler, builds a class type from the fields of a class
 * and its superclasses together with their accessors.
 */
public class ClassHandler implements TypeHandler {

    /**
     * Parameterized types, wildcards and type variables are not Class instances, so this handler
     * rejects them.
     */
    public boolean isApplicable(Type javaType, AnalyzerConfig config) {
        if (!(javaType instanceof Class)) {
            return false;
        }
        if (config.isWantSerializable()) {
            return isSerializable((Class) javaType);
        }
        else {
            return true;
        }
    }

    private static boolean isSerializable(Class<?> classType) {
        return Serializable.class.isAssignableFrom(classType);
    }

    /**
     * Example: boolean field "isActive" with prefix "is" gives "isActive", and with "set" gives
     * "setActive"; with "get" it gives "getIsActive". Field "name" with "get" gives "getName".
     */
    private String makeMethodName(String prefix, String field, Class<?> type) {
        if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            if (prefix.equals("is") && field.startsWith("is")) {
                return field;
            } else if (prefix.equals("set") && field.startsWith("is")) {
                return prefix + field.substring(2, 3).toUpperCase() +
                        field.substring(3);
            }
        }
        field = field.substring(0, 1).toUpperCase() + field.substring(1);
        return prefix + field;
    }

    public WSType createType(String owningPath,
            Map<String, ClassType> typeContext,
            Type javaType,
            Type containerType,
            ProgressIndicator progressIndicator,
            AnalyzerConfig config) throws WSException {
        Class<?> typeClass = (Class) javaType;
        String canonicalName = typeClass.getCanonicalName();
        // A class already in the context, including one still being analysed higher up the
        // recursion, is returned as a reference only.
        ClassType classType = typeContext.get(canonicalName);
        if (classType != null) {
            return new WSTypeReference(classType);
        }
        // Registering before the fields are analysed lets a field of the same class resolve
        // through the lookup above rather than recursing without end.
        classType = new ClassType(typeClass);
        typeContext.put(canonicalName, classType);

        progressIndicator.onMessage(1,
                "Analyizing class " + typeClass.getName());

        List<WSElement> baseElements = new ArrayList<WSElement>();
        List<Method> getMethods = new ArrayList<Method>();
        List<Method> setMethods = new ArrayList<Method>();
        // Fields arrive with superclass fields first, so element order follows the inheritance
        // chain from the top down.
        for (ClassField classfield : getAllFields(typeClass, config)) {

            Field f = classfield.getField();
            // Stays null when the field has no OrchestraDocumentation annotation.
            String description = null;
            Method methodGet = null;
            Method methodSet = null;

            if (f.getAnnotation(OrchestraDocumentation.class) != null) {
                OrchestraDocumentation orcDocumentation = f.getAnnotation(OrchestraDocumentation.class);
                description = orcDocumentation.description();
            }

            // Check if field has SimpleValueObject annotation
            boolean isSimpleObjecType = f.isAnnotationPresent(SimpleValueObject.class);

            String methodName = "";
            try {

                // The "get" name is tried first and the "is" name second; for boolean field
                // "isActive" that means "getIsActive" and then "isActive". Class.getMethod finds
                // only public methods. If neither exists, methodGet stays null unless the config
                // requires a getter.
                try {
                    methodName = makeMethodName("get", f.getName(), f.getType());
                    methodGet = typeClass.getMethod(methodName, (Class[]) null);
                } catch (Exception ex) {
                    try {
                        methodName = makeMethodName("is", f.getName(), f.getType());
                        methodGet = typeClass.getMethod(methodName, (Class[]) null);
                    } catch (Exception ef) {
                        if (config.isWantGetter()) {
                            throw ef;
                        }
                    }
                }

                try {
                    // The setter must take exactly the field's declared type as its single
                    // parameter.
                    methodName = makeMethodName("set", f.getName(), f.getType());
                    methodSet = typeClass.getMethod(methodName, f.getType());
                } catch (Exception ex) {
                    if (config.isWantSetter()) {
                        throw ex;
                    }
                }
                if (!isSimpleObjecType) {
                baseElements.add(
                        new WSElement(f.getName(),
                        TypeAnalyzer.analyzeType(owningPath + "." + f.getName(),
                        typeContext,
                        f.getGenericType(),
                        classfield.getContainerType(),
                        progressIndicator,
                        config), false, false, description));
                }
                else
                {
                    baseElements.add(
                        new WSElement(f.getName(),
                        TypeAnalyzer.analyzeType(owningPath + "." + f.getName(),
                        typeContext,
                        f.getGenericType(),
                        classfield.getContainerType(),
                        progressIndicator,
                        config), false, false, description));
                }
                // Null accessors are still added, so each index in the getter and setter lists
                // matches the same index in baseElements.
                setMethods.add(methodSet);
                getMethods.add(methodGet);
            } catch (Exception e) {
                // methodName holds the last name tried, so the message says "setter" for any
                // failure after the setter lookup began, including a failure in analyzeType.
                String type = methodName.startsWith("set") ? "setter" : "getter";
                progressIndicator.onMessage(2,
                        "Failed to resolve " + type + " for field "
                        + f.getName() + " in class "
                        + typeClass.getName());
            }
        }

        // The lists are set only after the loop, so while fields are being analysed the cached
        // ClassType has no elements.
        classType.setBaseElements(baseElements);
        classType.setGetMethods(getMethods);
        classType.setSetMethods(setMethods);
        return new WSTypeReference(classType);
    }

    /**
     * Climbing stops at a null superclass or, when serializable types are wanted, at the first
     * ancestor that is not Serializable.
     */
    private static List<ClassField> getAllFields(Class<?> classType,
            AnalyzerConfig config) {
        List<ClassField> fields = new ArrayList<ClassField>();
        // Each field carries the type it was reached through: the class itself for its own fields,
        // then the generic superclass for inherited ones, for example Base<String> rather than the
        // raw Base.
        Type containerType = classType;
        while (classType != null &&
                (!config.isWantSerializable() || isSerializable(classType))) {

            List<ClassField> currentFields = new ArrayList<ClassField>();
            for (Field field : classType.getDeclaredFields()) {
                // Volatile, static and final fields are all skipped, so constants and shared state
                // never become elements.
                if ((field.getModifiers() & Modifier.VOLATILE) == 0 &&
                        (field.getModifiers() & Modifier.STATIC) == 0 &&
                        (field.getModifiers() & Modifier.FINAL) == 0) {
                    currentFields.add(new ClassField(field, containerType));
                }
            }

            // Superclass fields come before the fields of subclasses
            fields.addAll(0, currentFields);

            containerType = classType.getGenericSuperclass();
            // Object's superclass is null, which ends the loop.
            classType = classType.getSuperclass();
        }

        return fields;
    }
}
