/*
 * Keys table configurations by display name. iniRootTables fills it from the children of a root
 * definition and tags them with the root's target namespace. initializeTypes then loads column
 * types for each table from the connection's metadata and sets the initialized flag only if every
 * table succeeds. cleanUp releases the cached statements of each table.
 */
package emds.epi.impl.mappingengine.dbtarget;

import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.ContentDef;
import emds.mapping.type.RootElementDef;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class TableConfigurationMap extends HashMap<String, TableConfiguration> {

	private static Logger logger = Logger.getLogger("emds.epi.impl.mappingengine.dbtarget");

	private static final long serialVersionUID = 1L;
	private String schemaname;
	private boolean isInitialized = false;

	/**
	 * The schema is stored before any table is added, so addTableDefinition passes it along; a
	 * repeated display name replaces the earlier entry.
	 */
	public void iniRootTables(RootElementDef typeDef) throws TechnicalException {
		this.schemaname = typeDef.getTargetNamespace();
		List<? extends ContentDef> tableDefinitions = typeDef.getChildDefs();
		for (ContentDef tableDefinition : tableDefinitions) {
			addTableDefinition(tableDefinition);
		}
	}

	public void addTableDefinition(ContentDef tableDefinition) throws TechnicalException {
		put(tableDefinition.getDisplayName(), new TableConfiguration(tableDefinition, schemaname));
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * initialize table definitions
	 * 
	 * @param connection
	 **/
	public void initializeTypes(String schemaName, Connection connection) throws TechnicalException {
		try {
			logger.info("get meta data for target table");
			DatabaseMetaData metaData = connection.getMetaData();
			String databaseProductName = metaData.getDatabaseProductName();
			// A substring check on the product name selects positional metadata reads in
			// setTargetTypes.
			boolean isDB2 = databaseProductName.indexOf("DB2")>=0;
			this.initializeTypes(schemaName, metaData, isDB2);
			// Reached only if no exception was thrown, so after any failure the flag keeps its
			// earlier value.
			this.isInitialized = true;
		} catch (SQLException e) {
			TechnicalException te = new TechnicalException(e, false);
			logger.throwing(getClass().getName(), "initializeTypes", te);
			throw te;
		}
	}

	/**
	 * Visits only top-level tables; setTargetTypes itself recurses into child tables.
	 */
	private void initializeTypes(String schemaName, DatabaseMetaData destMeta, boolean isDB2) throws SQLException, TechnicalException {
		for (TableConfiguration config : this.values()) {
			config.setTargetTypes(schemaName, destMeta, isDB2);
		}
	}

	public void cleanUp() throws SQLException {
		for (TableConfiguration config : this.values()) {
			config.cleanUp();
		}
	}
}
