package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;
import java.util.Map;

/**
 * Master data of the server: parameter groups read from the configuration and its parameter files.
 * A parameter is named "group.parameter"; a name without a group belongs to the group "global".
 */
public interface MasterdataService extends Service
{
    /**
     * @param name the group name
     * @return <code>true</code> if the group exists
     */
    boolean containsGroup(String name);

    /**
     * @param name the group name
     * @return the parameters of the group, name to value
     * @throws EpiBaseException if the group is not configured
     */
    Map<String, String> getGroup(String name) throws EpiBaseException;

    /**
     * @param source the source the parameters were read from
     * @param name the group name
     * @return the parameters of the group that came from the source
     * @throws EpiBaseException if the group has no parameter from that source
     */
    Map<String, String> getGroupFromSource(String source, String name) throws EpiBaseException;

    /**
     * @param source the source the parameters were read from
     * @return the names of the groups holding at least one parameter from the source
     */
    List<String> getGroupNamesFromSource(String source);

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
     * @return the value, or <code>null</code> if there is none
     */
    String getParameterValue(String name);

    /**
     * @param name the parameter name (group.parameter)
     * @param defaultValue the value returned if the parameter does not exist
     * @return the value or the default
     */
    String getParameterValueWithDefault(String name, String defaultValue);

    /**
     * @param name the parameter name (group.parameter)
     * @return <code>true</code> if the parameter exists
     */
    boolean hasParameterValue(String name);

    /**
     * Checks that the service is reachable.
     * 
     * @throws EpiBaseException if it is not
     */
    @ExportServiceMethod(parameterNames = "")
    void ping() throws EpiBaseException;
}
