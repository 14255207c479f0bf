package emds.util;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamStepConfig;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the scenario references held by the configurations of the stream steps of a channel.
 * <p>
 * A step configuration that declares <code>getReferenceElements(ProcessScenarioReader, List)</code> or
 * <code>getNamedReferences(ProcessScenarioReader, List)</code> reports its references itself; otherwise the
 * fields of the configuration (and collections, maps and arrays in them) are searched for
 * {@link Reference} and {@link NamedReference} values.
 */
public class StreamStepHelper
{
    private static final Logger logger = Logger.getLogger("emds.epi");

    private StreamStepHelper()
    {
    }

    /**
     * Adds the element references of all step configurations to the list.
     *
     * @param scenario the scenario the channel belongs to
     * @param steps the step configurations, may be <code>null</code>
     * @param referenceList the list the references are added to
     */
    public static void getReferenceElements(ProcessScenarioReader scenario, List<StreamStepConfig> steps,
        List<Reference<?>> referenceList)
    {
        if (steps == null)
        {
            return;
        }
        for (StreamStepConfig step : steps)
        {
            if (step == null)
            {
                continue;
            }
            if (!invokeDeclared(step, "getReferenceElements", scenario, referenceList))
            {
                collect(step, Reference.class, referenceList);
            }
        }
    }

    /**
     * Adds the named references of all step configurations to the list.
     *
     * @param scenario the scenario the channel belongs to
     * @param steps the step configurations, may be <code>null</code>
     * @param referenceList the list the references are added to
     */
    public static void getNamedReferences(ProcessScenarioReader scenario, List<StreamStepConfig> steps,
        List<NamedReference<?>> referenceList)
    {
        if (steps == null)
        {
            return;
        }
        for (StreamStepConfig step : steps)
        {
            if (step == null)
            {
                continue;
            }
            if (!invokeDeclared(step, "getNamedReferences", scenario, referenceList))
            {
                collect(step, NamedReference.class, referenceList);
            }
        }
    }

    /**
     * Calls the reference method of the step configuration if its class declares one.
     *
     * @return true if the method was called
     */
    private static boolean invokeDeclared(StreamStepConfig step, String methodName, ProcessScenarioReader scenario,
        List<?> referenceList)
    {
        Method method;
        try
        {
            method = step.getClass().getMethod(methodName, ProcessScenarioReader.class, List.class);
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
        try
        {
            method.invoke(step, scenario, referenceList);
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "failed to get the references of stream step " + step.getStepDescriptorName(), e);
            return false;
        }
    }

    /**
     * Adds all values of the given reference type found in the fields of the object.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void collect(Object config, Class<?> referenceType, List referenceList)
    {
        Map<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
        visited.put(config, Boolean.TRUE);
        for (Class<?> cls = config.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass())
        {
            for (Field field : cls.getDeclaredFields())
            {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive())
                {
                    continue;
                }
                try
                {
                    field.setAccessible(true);
                    collectValue(field.get(config), referenceType, referenceList, visited);
                }
                catch (Exception e)
                {
                    logger.log(Level.FINE, "cannot read field " + field, e);
                }
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void collectValue(Object value, Class<?> referenceType, List referenceList,
        Map<Object, Boolean> visited)
    {
        if (value == null || visited.put(value, Boolean.TRUE) != null)
        {
            return;
        }
        if (referenceType.isInstance(value))
        {
            referenceList.add(value);
        }
        else if (value instanceof Collection)
        {
            for (Object item : (Collection<?>) value)
            {
                collectValue(item, referenceType, referenceList, visited);
            }
        }
        else if (value instanceof Map)
        {
            for (Object item : ((Map<?, ?>) value).values())
            {
                collectValue(item, referenceType, referenceList, visited);
            }
        }
        else if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive())
        {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++)
            {
                collectValue(Array.get(value, i), referenceType, referenceList, visited);
            }
        }
    }
}
