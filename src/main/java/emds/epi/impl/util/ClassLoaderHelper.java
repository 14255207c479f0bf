package emds.epi.impl.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.lang.reflect.InvocationTargetException;

/**
 * Loads and creates the classes named by the attribute "class" of configuration elements, through the
 * thread's context class loader (falling back to the loader of this class).
 */
public class ClassLoaderHelper
{
    /** The attribute naming the class. */
    public static final String ATTRIBUTE_CLASS = "class";

    private ClassLoaderHelper()
    {
    }

    /**
     * Loads the class named by the element, checked against a type.
     * 
     * @param element the configuration element with the attribute "class"
     * @param requiredType the type the class must have
     * @return the class
     * @throws ConfigurationException if the attribute is missing, the class is not found or not of the type
     */
    public static <T> Class<? extends T> loadClass(ConfigurationElement element, Class<T> requiredType)
            throws ConfigurationException
    {
        Class<?> loaded = loadClass(getClassName(element), false);
        if (!requiredType.isAssignableFrom(loaded))
        {
            throw new ConfigurationException("class " + loaded.getName() + " is no " + requiredType.getName());
        }
        return loaded.asSubclass(requiredType);
    }

    /**
     * Loads and initializes the class named by the element, so that its static initialization runs.
     * 
     * @param element the configuration element with the attribute "class"
     * @throws ConfigurationException if the attribute is missing or the class cannot be loaded
     */
    public static void loadClassFromConfiguration(ConfigurationElement element) throws ConfigurationException
    {
        loadClass(getClassName(element), true);
    }

    /**
     * Creates an instance of the class named by the element; an instance that is a
     * {@link ConfigurableObject} is configured from the element.
     * 
     * @param element the configuration element with the attribute "class"
     * @param requiredType the type the instance must have
     * @return the configured instance
     * @throws ConfigurationException if the class cannot be loaded, created or configured
     */
    public static <T> T loadTypedClassFromConfiguration(ConfigurationElement element, Class<T> requiredType)
            throws ConfigurationException
    {
        Class<? extends T> loaded = loadClass(element, requiredType);
        T instance = newInstance(loaded);
        if (instance instanceof ConfigurableObject)
        {
            try
            {
                ((ConfigurableObject) instance).loadConfiguration(element);
            }
            catch (ConfigurationException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new ConfigurationException("failed to configure " + loaded.getName() + ": " + e.getMessage(), e);
            }
        }
        return instance;
    }

    /**
     * Creates an instance through the public constructor without parameters.
     * 
     * @param type the class
     * @return the new instance
     * @throws ConfigurationException if the instance cannot be created
     */
    public static <T> T newInstance(Class<T> type) throws ConfigurationException
    {
        try
        {
            return type.getDeclaredConstructor().newInstance();
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getTargetException();
            throw new ConfigurationException("failed to create " + type.getName() + ": " + cause, cause);
        }
        catch (ReflectiveOperationException | LinkageError e)
        {
            throw new ConfigurationException("failed to create " + type.getName() + ": " + e, e);
        }
    }

    /**
     * Loads a class by name through the context class loader, falling back to the loader of this class.
     * 
     * @param className the class name
     * @param initialize whether the class is initialized
     * @return the class
     * @throws ConfigurationException if the class cannot be loaded
     */
    public static Class<?> loadClass(String className, boolean initialize) throws ConfigurationException
    {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            if (contextLoader != null)
            {
                try
                {
                    return Class.forName(className, initialize, contextLoader);
                }
                catch (ClassNotFoundException e)
                {
                    // try the loader of this class below
                }
            }
            return Class.forName(className, initialize, ClassLoaderHelper.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new ConfigurationException("class not found: " + className, e);
        }
        catch (LinkageError e)
        {
            throw new ConfigurationException("failed to load class " + className + ": " + e, e);
        }
    }

    private static String getClassName(ConfigurationElement element) throws ConfigurationException
    {
        String className = element.getAttribute(ATTRIBUTE_CLASS, null);
        if (className == null || className.trim().length() == 0)
        {
            throw new ConfigurationException("attribute " + ATTRIBUTE_CLASS + " missing in " + element);
        }
        return className.trim();
    }
}
