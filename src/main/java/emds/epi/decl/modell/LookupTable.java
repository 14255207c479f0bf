/*
 * Holds the configuration of a lookup table in a process scenario. The int mode picks which group
 * of fields applies: the in-memory LookupElement list, a database table reached through a database
 * environment reference with key and value column names, or a file in a directory reference.
 * getReferenceElements reports the database and directory references. importFromOtherScenario
 * copies another table's settings and records that table's reference and revision, after which
 * isImported returns true. initAll puts the mode and the source fields back to their starting
 * values.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.landscape.entries.FileEnvironmentEntry;

public class LookupTable extends ScenarioElementImpl implements ImportableScenarioElement {
	public static final String TYPE_NAME = "LookupTable";
	/**
	 * Mode codes stored in the mode field; setMode accepts any int without checking it against
	 * these constants.
	 */
	public static final int MODE_INTERNAL_TABLE = 0;
	public static final int MODE_INTERNAL_REGEXP = 1;
	public static final int MODE_CSV_FILE = 2;
	public static final int MODE_DB_LOOKUP = 3;
	private int mode = MODE_INTERNAL_TABLE;
	private String defaultValue;
	private boolean useDefaultWhenMissing;
	private java.util.List<LookupElement> internalLookup = new java.util.ArrayList<LookupElement>();
	private Reference<DatabaseEnvironmentEntry> databaseReference;
	private String tableName;
	private String keyColumn;
	private String valueColumn;
	private Reference<FileEnvironmentEntry> directoryReference;
	private String fileName;
	private boolean reloadDynamically;
	/**
	 * Set only by importFromOtherScenario; a non-null value is what makes isImported return true.
	 */
	private Reference<?> importSource;

	public LookupTable(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}

	@Override
	public Reference<LookupTable> getReference() {
		return new Reference<LookupTable>(this);
	}
    /**
     * Turns the mode code into a name; any code without its own case below falls through the empty
     * default to NOT_DEFINED.
     */
    public String getModeAsString() {
        switch (mode) {
            case MODE_INTERNAL_TABLE:
                return "INTERNAL";
           
            case MODE_CSV_FILE:
                return "FILE";
            case MODE_DB_LOOKUP:
                return "DATABASE";
            default:

        }
        return "NOT_DEFINED";

    }
	@Override
	public String getType() {
		return TYPE_NAME;
	}
	public int getMode() {
		return mode;
	}
	/**
	 * Resets the mode to MODE_INTERNAL_TABLE and clears the default value and the database, file
	 * and reload settings. It gives the table a fresh empty list, so a list handed out earlier by
	 * getInternalLookup is left as it was.
	 */
	public void initAll()
    {
	    mode = MODE_INTERNAL_TABLE;
	    defaultValue = null;
	    internalLookup = new java.util.ArrayList<LookupElement>();
	    databaseReference = null;
	    tableName = null;
	    keyColumn = null;
	    valueColumn = null;
	    directoryReference = null;
	    fileName = null;
	    reloadDynamically = false;
    }
	public void setMode(int mode) {
		this.mode = mode;
	}
	public java.util.List<LookupElement> getInternalLookup() {
		return internalLookup;
	}
	/**
	 * Stores the given list object itself, so later changes the caller makes to that list show up
	 * in this table.
	 */
	public void setInternalLookup(java.util.List<LookupElement> internalLookup) {
		this.internalLookup = internalLookup;
	}
	public Reference<DatabaseEnvironmentEntry> getDatabaseReference() {
		return databaseReference;
	}
	public void setDatabaseReference(Reference<DatabaseEnvironmentEntry> databaseReference) {
		this.databaseReference = databaseReference;
	}
	public Reference<FileEnvironmentEntry> getDirectoryReference() {
		return directoryReference;
	}
	public void setDirectoryReference(Reference<FileEnvironmentEntry> directoryReference) {
		this.directoryReference = directoryReference;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, java.util.List<Reference<?>> referenceList) {
		// Null references are skipped; a table with neither reference set adds nothing to the
		// list.
		if (databaseReference != null) referenceList.add(databaseReference);
		if (directoryReference != null) referenceList.add(directoryReference);
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getKeyColumn() {
		return keyColumn;
	}
	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}
	public String getValueColumn() {
		return valueColumn;
	}
	public void setValueColumn(String valueColumn) {
		this.valueColumn = valueColumn;
	}
	public boolean isReloadDynamically() {
		return reloadDynamically;
	}
	public void setReloadDynamically(boolean reloadDynamically) {
		this.reloadDynamically = reloadDynamically;
	}
	/**
	 * Revision number of the source element at the last import; stays 0 until
	 * importFromOtherScenario runs.
	 */
	private long importRevision = 0;
	
	public long getImportRevision() {
		return importRevision;
	}
	/**
	 * Copies every setting from another LookupTable. The exact runtime classes must match, so any
	 * other class, including a subclass, is rejected with ConfigurationException before any field
	 * changes.
	 */
	public void importFromOtherScenario(ScenarioElement other) throws EpiBaseException {
		if (this.getClass() != other.getClass()) throw new ConfigurationException("Invalid scenario element supplied. The elements must have the same type");
		LookupTable lookupTable = (LookupTable)other;
		importRevision = other.getRevisionNumber();
		importSource = lookupTable.getReference();
		mode = lookupTable.mode;
		defaultValue = lookupTable.defaultValue;
		// The source's list object is shared, not copied, so edits made to it through either table
		// appear in both.
		internalLookup = lookupTable.internalLookup;
		this.useDefaultWhenMissing = lookupTable.useDefaultWhenMissing;
		databaseReference = lookupTable.databaseReference;
		tableName = lookupTable.tableName;
		keyColumn = lookupTable.keyColumn;
		valueColumn = lookupTable.valueColumn;
		directoryReference = lookupTable.directoryReference;
		fileName = lookupTable.fileName;
		reloadDynamically = lookupTable.reloadDynamically;
	}
	public boolean isImported() {
		return importSource != null;
	}
	public Reference<?> getImportSource() {
		return importSource;
	}
	public boolean isUseRuntimeLink() {
		return false;
	}
	public boolean isUseDefaultWhenMissing() {
		return useDefaultWhenMissing;
	}
	public void setUseDefaultWhenMissing(boolean useDefaultWhenMissing) {
		this.useDefaultWhenMissing = useDefaultWhenMissing;
	}
}
