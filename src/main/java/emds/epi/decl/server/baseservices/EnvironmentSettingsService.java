package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Environment settings of the server: the master data, overlaid by the settings of the environment
 * template and the settings stored in the database. A parameter is named "group.parameter".
 */
public interface EnvironmentSettingsService extends Service
{
    /**
     * Adds the settings of an environment template that are not yet known.
     * 
     * @param in the template (XML)
     * @throws EpiBaseException if the template cannot be read or stored
     */
    void attachEnvironmentTemplate(InputStream in) throws EpiBaseException;

    boolean containsGroup(String name) throws EpiBaseException;

    List<String> getAllGroupNames() throws EpiBaseException;

    /**
     * @param name the group name
     * @return the current values of the group, parameter name to value
     * @throws EpiBaseException if the group cannot be read
     */
    Map<String, String> getGroup(String name) throws EpiBaseException;

    int getIntParameterValueWithDefault(String name, int defaultValue) throws EpiBaseException;

    long getLongParameterValueWithDefault(String name, long defaultValue) throws EpiBaseException;

    /**
     * Converts a period ("n" or "n,UNIT") to milliseconds.
     * 
     * @param parameterName the parameter name, for the log
     * @param parameterValue the value to convert
     * @param defaultValue the value used if <code>parameterValue</code> is invalid
     * @return the period in milliseconds
     */
    int getMilliseconds(String parameterName, String parameterValue, String defaultValue);

    /**
     * @param name the parameter name (group.parameter)
     * @return the type of the value, or <code>null</code> if the parameter does not exist
     * @throws EpiBaseException if the type cannot be read
     */
    String getParameterType(String name) throws EpiBaseException;

    /**
     * @param name the parameter name (group.parameter)
     * @return the current value, or <code>null</code> if there is none
     */
    String getParameterValue(String name);

    String getParameterValueWithDefault(String name, String defaultValue) throws EpiBaseException;

    /**
     * @param groupName the group name
     * @return the settings of the group with their attributes
     */
    List<EnvironmentSettingValues> getValuesForGroup(String groupName);

    boolean hasParameterValue(String name);

    boolean isParameterModifiable(String name) throws EpiBaseException;

    boolean isParameterRuntimeModifiable(String name) throws EpiBaseException;

    /**
     * Registers a listener told about settings changed at run time.
     * 
     * @param listener the listener
     */
    void registerListener(EnvironmentSettingListener listener);

    /**
     * Stores changed settings and tells the listeners.
     * 
     * @param parameters full parameter name to new value
     * @return the names of the parameters that take effect only at the next start
     * @throws EpiBaseException if a parameter may not be changed or a value has the wrong type
     */
    List<String> updateParameters(Map<String, String> parameters) throws EpiBaseException;
}
