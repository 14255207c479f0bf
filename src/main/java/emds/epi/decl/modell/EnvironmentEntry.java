package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.data.EntryOption;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Environment entry of a scenario. It can be imported from another scenario and then either follow
 * that source at runtime or keep local settings.
 */
public abstract class EnvironmentEntry extends ScenarioElementImpl implements ImportableScenarioElement {

    private String entryTypeName;
    private boolean isOriginal = true;
    private boolean useRuntimeLink = false;

    protected EnvironmentEntry(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    public void copyState(EnvironmentEntry target) throws EpiBaseException {
        // Copies only the entry type name. Properties and import state are left as they are on the
        // target.
        target.entryTypeName = entryTypeName;
    }

    @Override
    public Reference<? extends EnvironmentEntry> getReference() {
        return new Reference<EnvironmentEntry>(this);
    }

    @Override
    public String getType() {
        return EnvironmentEntry.TYPE_NAME;
    }

    public boolean isOriginal() {
        return isOriginal;
    }

    public void setOriginal(boolean isOriginal) {
        this.isOriginal = isOriginal;
    }

    public String getEntryTypeName() {
        return entryTypeName;
    }

    public void setEntryTypeName(String environementEntryTypeName) {
        this.entryTypeName = environementEntryTypeName;
    }

    /**
     * Adds the properties to a {@linkplain LandscapeEntryValue} list in order to configure an environment entry.
     *
     * @param properties The {@linkplain LandscapeEntryValue} list to which the properties are added.
     * @throws EpiBaseException If something goes wrong.
     */
    public abstract void intAddProperties(List<LandscapeEntryValue> properties) throws EpiBaseException;

    /**
     * Returns the list of properties used to configure this environment entry.
     *
     * @return The list of properties.
     * @throws emds.epi.decl.exceptions.EpiBaseException EpiBase exception.
     */
    public final List<LandscapeEntryValue> getProperties() throws EpiBaseException {
        List<LandscapeEntryValue> result = new ArrayList<LandscapeEntryValue>();
        // Subclass properties come first. For an imported entry with the runtime link on, they are
        // all disabled, and an ENV_LIB value holding the link flag is appended last. A
        // non-imported entry gets no ENV_LIB value.
        intAddProperties(result);
        if (isImported() && isUseRuntimeLink()) {
            /* client is not allowed to change the value because
             * the connection setting are taken from related source
             */
            for (LandscapeEntryValue value : result) {
                value.setDisabled(true);
            }
        }

        if (isImported()) {
            List<EntryOption> optionList = new ArrayList<EntryOption>();
            optionList.add(new EntryOption("Use settings from scenario library", "true"));
            optionList.add(new EntryOption("Use local settings", "false"));

            // The value is "true" or "false" from Boolean.toString, matching the option values so
            // setProperties can parse it back.
            LandscapeEntryValue entry = new LandscapeEntryValue(ENV_LIB, Boolean.toString(useRuntimeLink), "Use linked scenarioElement", 2, optionList, false);
            result.add(entry);
        }
        return result;
    }

    public static final int MODE_EXTERNAL = 0;
    public static final int MODE_IMPORT_EDITOR = 1;
    public static final int MODE_IMPORT_RUNTIME = 2;

    /**
     * Validate and store properties.
     *
     * @param properties
     * @param mode
     * @throws EpiBaseException
     */
    public abstract void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException;

    /**
     * Sets the properties for this scenario element.
     *
     * @param properties A list with the property definition.
     * @throws emds.epi.decl.exceptions.EpiBaseException EpiBase exception.
     */
    public void setProperties(List<LandscapeEntryValue> properties) throws EpiBaseException {
        // The link flag is taken from an ENV_LIB value if one is present, and the last one wins.
        // Without one the flag keeps its value. The whole list, including ENV_LIB, then goes to
        // the subclass in MODE_EXTERNAL.
        for (LandscapeEntryValue value : properties) {
            if (value.getName().equals(ENV_LIB)) {
                // parseBoolean gives false for null and for anything other than "true" in any
                // case.
                useRuntimeLink = Boolean.parseBoolean(value.getValue());
            }
        }
        intSetProperties(properties, MODE_EXTERNAL);
    }

    /**
     *
     * Returns a String which describes the connection for this channel.
     *
     * @return A String which describes the connection or null if the channel
     * doesn't need a connection.
     */
    public String getAddressInfo() {
        return null;
    }

    /**
     * We override toString() method to supply address info if available.
     *
     */
    @Override
    public final String toString() {
        String url = getAddressInfo();
        // toString is final, so subclasses change it only through getAddressInfo. With no address
        // info it falls back to the inherited toString.
        return url == null ? super.toString() : (getClass().getName() + ' ' + url);
    }
    public static final String TYPE_NAME = "EnvironmentEntry";
    /**
     * The name used for the hidden entry value.
     */
    public static final String ENV_LIB = "ScenarioLibrary";

    private Reference<?> importSource = null;
    private long importRevision = 0;

    @Override
    public void importFromOtherScenario(ScenarioElement other) throws EpiBaseException {
        // The exact runtime classes must match, so an instance of a subclass or superclass is
        // rejected.
        if (this.getClass() != other.getClass()) {
            throw new ConfigurationException("Invalid environment entry supplied. The elements must have the same type");
        }

        EnvironmentEntry entry = (EnvironmentEntry) other;
        // Import turns the runtime link on and records the source reference and revision, which
        // makes isImported true from now on. The source's full property list, including its own
        // ENV_LIB value when it is imported, is applied in MODE_IMPORT_EDITOR.
        useRuntimeLink = true;
        importRevision = other.getRevisionNumber();
        importSource = other.getReference();
        entryTypeName = entry.getEntryTypeName();
        intSetProperties(entry.getProperties(), MODE_IMPORT_EDITOR);
    }

    public void importByRuntimeConfiguration(ScenarioElement other) throws EpiBaseException {
        if (this.getClass() != other.getClass()) {
            throw new ConfigurationException("Invalid environment entry supplied. The elements must have the same type");
        }

        EnvironmentEntry entry = (EnvironmentEntry) other;

        // Applies the source's properties in MODE_IMPORT_RUNTIME. Import source, revision and link
        // flag stay unchanged.
        intSetProperties(entry.getProperties(), MODE_IMPORT_RUNTIME);
    }

    @Override
    public boolean isImported() {
        // Import state depends only on whether an import source is set; nothing shown ever clears
        // it.
        return importSource != null;
    }

    @Override
    public Reference<?> getImportSource() {
        return importSource;
    }

    public boolean isUseRuntimeLink() {
        return useRuntimeLink;
    }

    public boolean wantAutoUpdate() {
        return false;
    }

    @Override
    public long getImportRevision() {
        return importRevision;
    }
}
