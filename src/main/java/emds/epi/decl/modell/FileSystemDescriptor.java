/*
 * Holds one filesystem option as five values that are fixed by the constructor and read back
 * through getters; toString yields only the description.
 */
package emds.epi.decl.modell;

/**
 * Stub class representing a configuration option for the filesystem module.
 * 
 */
public class FileSystemDescriptor {

    private String protocol;
    private String description;
    private String factoryClass;
    private String prefix;
    private boolean defaultFileSystem;

    /**
     * Arguments arrive as protocol, description, prefix, factoryClass, defaultFileSystem, an order
     * that differs from the fields, so callers must pass the prefix before the factory class name.
     */
    public FileSystemDescriptor(String protocol, String description, String prefix, String factoryClass, boolean defaultFileSystem) {
        super();
        this.protocol = protocol;
        this.description = description;
        this.factoryClass = factoryClass;
        this.prefix = prefix;
        this.defaultFileSystem = defaultFileSystem;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDescription() {
        return description;
    }

    public String getFactoryClass() {
        return factoryClass;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isDefaultFileSystem() {
        return defaultFileSystem;
    }

    @Override
    public String toString() {
        return this.description;
    }

}
