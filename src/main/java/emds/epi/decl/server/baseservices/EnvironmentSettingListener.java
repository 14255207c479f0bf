package emds.epi.decl.server.baseservices;

import java.util.Map;

/**
 * Listener told about environment settings that were changed at run time.
 */
public interface EnvironmentSettingListener
{
    /**
     * Called after environment settings were changed.
     * 
     * @param changedSettings the changed settings, full parameter name (group.parameter) to new value
     */
    void settingsChanged(Map<String, String> changedSettings);
}
