// Stand-in for the maker's component framework, which no registry serves: only the members this project calls.
package sofxt.framework.hook;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the objects the host hands to the component framework, one per type (e.g. the
 * DocumentBuilderFactory the framework parses its files with).
 */
public class HookManager
{
    private static final Map<Class<?>, Object> hooks = new ConcurrentHashMap<Class<?>, Object>();


    private HookManager()
    {
    }


    /**
     * Registers (or replaces) the hook of a type.
     * 
     * @param type the hook type
     * @param hook the hook; null removes it
     */
    public static <T> void registerHook(Class<T> type, T hook)
    {
        if (hook == null)
        {
            hooks.remove(type);
        }
        else
        {
            hooks.put(type, hook);
        }
    }


    /**
     * @param type the hook type
     * @return the hook registered for the type, or null
     */
    public static <T> T getHook(Class<T> type)
    {
        return type.cast(hooks.get(type));
    }
}
