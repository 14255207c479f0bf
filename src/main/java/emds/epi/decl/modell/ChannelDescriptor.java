package emds.epi.decl.modell;

/**
 * This base descriptor class stores information about channels.
 */
public abstract class ChannelDescriptor {

    /**
     * Defines the java class used as adapter for this channel.
     */
    protected String adapterClass;
    /**
     * Defines the java class used as display for this channel.
     */
    protected String displayClass;
    /**
     * Defines the java class used for configuration of this channel.
     */
    protected String configurationClass;
    /**
     * Defines the channel name.
     */
    protected String name;
    /**
     * Defines the channel description.
     */
    protected String description;
    /**
     * Defines whether the channel is executed multiple times in the context of
     * only one rule.
     */
    protected boolean isReentrant;
    /**
     * Defines whether the channel is an ingoing channel.
     */
    protected boolean isIngoing;
    /**
     * Defines the channel name shown on the UI.
     */
    protected String displayName;
    /**
     * Defines whether this channel is deprecated and should not be suggested for new designs.
     */
    protected boolean deprecated;
    /**
     * Defines the java class used to validate the channel.
     */
    protected String validator;
    /**
     * Defines the java class used to display the documentation of a channel.
     */
    protected String documentationClass;

    /**
     * Defines the path to the small icon which is shown for this channel.
     */
    protected String smallIcon;

    /**
     * Defines the path to the big icon which is shown for this channel.
     */
    protected String bigIcon;

    /**
     * The owning class loader of this channel type needed to create other classes from the same loader.
     */
    protected ClassLoader owningClassLoader;

    /**
     * Defines whether the channel is a external channel.
     */
    protected boolean isExternalChannel;

    /**
     * Defines the channel adapter class.
     *
     * @return The adapter class name.
     */
    public String getAdapterClass() {
        // Null when the subclass sets no adapter class. This class only stores the name and never
        // loads it.
        return adapterClass;
    }

    /**
     * Defines the java class used for configuration of this channel.
     *
     * @return The configuration class name.
     */
    public String getConfigurationClass() {
        return configurationClass;
    }

    /**
     * Defines the java class used as display for this channel.
     *
     * @return The display class name.
     */
    public String getDisplayClass() {
        return displayClass;
    }

    /**
     * Returns the channel name (must be unique).
     *
     * @return The channel name.
     */
    public String getName() {
        // Uniqueness is not checked here; the descriptor only returns what the subclass set.
        return name;
    }

    /**
     * Returns whether this channel is deprecated and should not be suggested for new design.
     *
     * @return true if deprecated.
     */
    public boolean isDeprecated() {
        // False unless a subclass sets the field, because boolean fields default to false.
        return deprecated;
    }

    /**
     * Returns the channel description.
     *
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns whether the channel is executed multiple times in the context of
     * only one rule.
     *
     * @return True if the channel is re-entrant; otherwise false.
     */
    boolean isChannelReentrant() {
        // Package-private, so only classes in emds.epi.decl.modell can read the reentrant flag.
        return isReentrant;
    }

    /**
     * Returns whether this channel is ingoing channel.
     *
     * @return true if this channel is an ingoing channel.
     */
    public boolean isIngoingChannel() {
        // False when a subclass never sets the field.
        return isIngoing;
    }


    /**
     * Returns the display name. The name which is used to describe the channel
     * type in GUI menus.
     *
     * @return The name.
     */
    public abstract String getDisplayName();

    /**
     * Returns the display name. The name which is used to describe the channel.
     *
     * @return The name.
     */
    public abstract String getLongDisplayName();

    /**
     * Returns the class used to validate the configuration of the channel.
     *
     * @return The name or null.
     */
    public String getValidator() {
        // Null when no validator is configured, so callers must check before loading the class.
        return validator;
    }

    /**
     * Returns the class used to display the channel documentation.
     *
     * @return The name or null.
     */
    public String getDocumentationClass() {
        return documentationClass;
    }

    /**
     * Returns the path to the big icon.
     * 
     * @return The big icon path.
     */
    public String getBigIcon() {
        return bigIcon;
    }

    /**
     * Returns the path to the small icon.
     * 
     * @return The small icon path.
     */
    public String getSmallIcon() {
        return smallIcon;
    }

    /**
     * Returns the class loader used to load this channel type descriptor.
     * 
     * @return The class loader instance.
     */
    public ClassLoader getOwningClassLoader() {
        // The class names returned by the other getters are meant to be loaded through this
        // loader. Another loader might not see those classes.
        return owningClassLoader;
    }
    
    /**
     * Returns whether this channel type is an external channel.
     * 
     * @return true is channel is an external channel.
     */
    public boolean isExternalChannel() {
        // False unless a subclass sets the field.
        return isExternalChannel;
    }
}
