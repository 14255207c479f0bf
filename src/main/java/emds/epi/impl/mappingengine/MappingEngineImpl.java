/*
 * Serves lookup tables of the deployed scenarios; the executable-mapping methods only throw
 * UnsupportedOperationException. getLookupTableHandler loads the table once through the scenario's
 * reader and returns a handler bound to that loaded instance. Each lookup searches by the table's
 * mode: the internal key list, the internal regular expressions, or a database table queried
 * through the LandscapeDirectory's connection factory.
 */
package emds.epi.impl.mappingengine;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.LookupElement;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.LookupTableHandler;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.util.LocalizedStringRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * The mapping engine "MappingService": lookup tables of the deployed scenarios, loaded through the PersistenceService.
 * A key the table does not hold gives the table's default value if it is to be used when missing, else null.
 */
public class MappingEngineImpl implements MappingEngine
{
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        // no settings
    }

    @Override
    public void releaseService()
    {
        // nothing held
    }

    @Override
    public ExecutableMapping getExclusiveMappingReference(Reference<MessageMapping> mappingReference, long timeoutMillis)
        throws EpiBaseException
    {
        // Always throws an unchecked exception, whatever the arguments.
        throw new UnsupportedOperationException("executable mappings are not served by the mapping engine; "
            + "load them with emds.mapping.MappingLoader");
    }

    @Override
    public void releaseMappingReference(ExecutableMapping resolvedReference)
    {
        throw new UnsupportedOperationException("executable mappings are not served by the mapping engine");
    }

    @Override
    public LookupTableHandler getLookupTableHandler(Reference<LookupTable> tableRef) throws ConfigurationException
    {
        LookupTable table = null;
        try
        {
            // A ConfigurationException is passed on unchanged, while any other EpiBaseException is
            // wrapped, so ConfigurationException is the only checked exception callers see.
            ProcessScenarioReader scenario = ServiceRegistry.getServiceInstance("PersistenceService",
                PersistenceService.class).getProcessScenarioReader(tableRef.getProcessScenarioID());
            table = scenario == null ? null : scenario.load(tableRef);
        }
        catch (ConfigurationException e)
        {
            throw e;
        }
        catch (EpiBaseException e)
        {
            throw new ConfigurationException(e);
        }
        // The table is null when the scenario has no reader or the reader loads nothing for the
        // reference.
        if (table == null)
        {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_load_{0}",
                new Object[]{tableRef}));
        }
        // The handler keeps this loaded table instance and never reloads it.
        final LookupTable lookupTable = table;
        return new LookupTableHandler()
        {
            public String lookup(String input) throws EpiBaseException
            {
                String value = find(lookupTable, input);
                // The default applies only when nothing was found and the flag is set. For
                // example, a missing key "X" with default "D" gives "D" when the flag is set, and
                // null when it is not.
                return value == null && lookupTable.isUseDefaultWhenMissing() ? lookupTable.getDefaultValue() : value;
            }
        };
    }

    /** The value the table holds for the key (internal table, regular expressions or database table), else null. */
    private static String find(LookupTable table, String key) throws EpiBaseException
    {
        switch (table.getMode())
        {
            case LookupTable.MODE_INTERNAL_TABLE:
            case LookupTable.MODE_INTERNAL_REGEXP:
                for (LookupElement element : table.getInternalLookup())
                {
                    // Internal-table mode compares keys exactly. Regex mode uses Pattern.matches,
                    // which must match the whole key: "A.*" matches "ABC", but "B" does not match
                    // "AB". The first element in list order wins, and a null key never matches.
                    if (key != null && (table.getMode() == LookupTable.MODE_INTERNAL_TABLE
                        ? key.equals(element.getKey()) : Pattern.matches(element.getKey(), key)))
                    {
                        return element.getValue();
                    }
                }
                return null;
            case LookupTable.MODE_DB_LOOKUP:
                // Each database lookup resolves the factory again and opens a new read-only
                // connection, which try-with-resources closes with the statement.
                DatabaseConnectionFactory factory = ServiceRegistry.getServiceInstance(LandscapeDirectory.NAME,
                    LandscapeDirectory.class).getConnectionFactory(table.getDatabaseReference(),
                    DatabaseConnectionFactory.class);
                try (Connection connection = factory.getConnection(false);
                    PreparedStatement statement = connection.prepareStatement("SELECT " + table.getValueColumn()
                        + " FROM " + table.getTableName() + " WHERE " + table.getKeyColumn() + " = ?"))
                {
                    // The key is bound as a parameter; column and table names come from the table
                    // definition.
                    statement.setString(1, key);
                    try (ResultSet result = statement.executeQuery())
                    {
                        // Only the first row is read; any further rows are ignored.
                        return result.next() ? result.getString(1) : null;
                    }
                }
                catch (SQLException e)
                {
                    // An SQLException is wrapped in a TechnicalException.
                    throw new TechnicalException(e, false);
                }
            default:
                // Any other mode is reported as a configuration error.
                throw new ConfigurationException("lookup table " + table.getName() + ": mode "
                    + table.getModeAsString() + " is not supported");
        }
    }
}
