package emds.epi.decl.modell;

/**
 * The descriptor class storing the attributes of an entry plugin.
 */
public class EntryDescriptor implements Comparable<EntryDescriptor> {

    private String name;
    private String dialogClass;
    private String configurationClass;
    private String connectionFactoryClass;
    private String connectionFactoryXAClass;
    private String displayName;
    private String validator;
    private ClassLoader owningClassLoader;

    /**
     * Creates the descriptor instance with the supplied attributes.
     *
     * @param name The plugin name.
     * @param dialogClass The class name of the GUI control.
     * @param configurationClass The class name of the configuration when used
     * within a worker node.
     * @param connectionFactoryClass The class name of a connection factory for
     * this plugin.
     * @param displayName The name to be shown inside the GUI.
     * @param validator The class name used to validate the entry configuration.
     */
    public EntryDescriptor(ClassLoader classLoader, String name, String dialogClass, String configurationClass, String connectionFactoryClass, String displayName, String validator, String connectionFactoryXAClass) {
        this.name = name;
        this.dialogClass = dialogClass;
        this.configurationClass = configurationClass;
        this.connectionFactoryClass = connectionFactoryClass;
        // A null display name falls back to the plugin name, so compareTo and toString use the
        // name when no display name was given.
        this.displayName = displayName != null ? displayName : name;
        this.validator = validator;
        this.connectionFactoryXAClass = connectionFactoryXAClass;
        owningClassLoader = classLoader;
    }

    @Override
    /**
     * Compares two descriptors. For GUI lists the descriptors should be sorted by the display name.
     *
     * @param other The second descriptor to compare with.
     */
    public int compareTo(EntryDescriptor other) {
        // Sorting ignores case, so display names differing only in case compare as 0.
        return displayName.compareToIgnoreCase(other.displayName);
    }

    /**
     * Returns the plugin name.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Shows the display name, or the plugin name when the constructor got no display name.
        return displayName;
    }

    /**
     * Get the dialog class of this entry.
     *
     * @return The dialog class.
     */
    public String getDialogClass() {
        return dialogClass;
    }

    /**
     * Get the configuration class of this entry.
     *
     * @return The configuration class.
     */
    public String getConfigurationClass() {
        return configurationClass;
    }

    /**
     * Returns the connection factory class.
     *
     * @return The connection factory class.
     */
    public String getConnectionFactoryClass() {
        return connectionFactoryClass;
    }

    /**
     * Returns the display name to be used within the GUI.
     *
     * @return The display name.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the validator class.
     *
     * @return The validator class.
     */
    public String getValidator() {
        return validator;
    }

    /**
     * Returns the XA connection factory.
     *
     * @return The connection factory for XA transactions.
     */
    public String getConnectionFactoryXAClass() {
        return connectionFactoryXAClass;
    }

    /**
     * Returns whether this descriptor will provide an implementation which
     * supports XA transactions.
     *
     * @return True if this plugin supports XA transactions; otherwise false.
     */
    public boolean isXAEnabled() {
        // XA counts as enabled only for a non-null, non-empty XA factory class name.
        return connectionFactoryXAClass != null && connectionFactoryXAClass.length() > 0;
    }

    /**
     * Returns the classloader used to load this descriptor.
     *
     * @return The class loader.
     */
    public ClassLoader getOwningClassLoader() {
        return owningClassLoader;
    }
}
