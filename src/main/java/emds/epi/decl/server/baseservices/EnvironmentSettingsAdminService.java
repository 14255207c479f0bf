package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.environment.data.EnvironmentSettings;
import emds.webservice.factory.ExportServiceMethod;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Administration of the environment settings, with the user's permissions checked.
 */
public interface EnvironmentSettingsAdminService extends Service
{
    /**
     * @return all settings, grouped
     * @throws EpiBaseException if the settings cannot be read or the user may not read them
     */
    @ExportServiceMethod(parameterNames = "")
    EnvironmentSettings getAllEnvironmentSettings() throws EpiBaseException;

    List<String> getAllGroupNames() throws EpiBaseException;

    Map<String, String> getGroup(String name) throws EpiBaseException;

    /**
     * @param xmlStream an exported settings document
     * @return the names of the groups in the document
     * @throws EpiBaseException if the document cannot be read
     */
    List<String> getGroupNamesFromFile(InputStream xmlStream) throws EpiBaseException;

    String getParameterType(String name) throws EpiBaseException;

    String getParameterValue(String name) throws EpiBaseException;

    boolean isParameterModifiable(String name) throws EpiBaseException;

    boolean isParameterRuntimeModifiable(String name) throws EpiBaseException;

    /**
     * @param parameters full parameter name to new value
     * @return the names of the parameters that take effect only at the next start
     * @throws EpiBaseException if a change is refused
     */
    List<String> updateParameters(Map<String, String> parameters) throws EpiBaseException;
}
