package emds.epi.decl.modell;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A description of a method to lock a file while it is being used by a tool or human interaction. 
 *
 */
public class FileLockMethodDescriptor {

    private String ident;
    private String displayName;
    private String type;
    private String description;
    private String configClassName;
    private String editorClassName;

    /**
     * Keyed by protocol. Each protocol maps to at most one implementation class name.
     */
    public Map<String, String> implementations; //protocol -> classname mapping

    public FileLockMethodDescriptor(String ident, String displayName, String type, String description, String configClassName, String editorClassName) {
        this.ident = ident;
        this.displayName = displayName;
        this.type = type;
        this.description = description;
        this.configClassName = configClassName;
        this.editorClassName = editorClassName;
        
        implementations = new HashMap<>();
    }

    public String getIdent() {
        return ident;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getConfigClassName() {
        return configClassName;
    }

    public String getEditorClassName() {
        return editorClassName;
    }

    /**
     * Returns true in case the lock method to be specified with this descriptor supports locking of
     * tool inputs, tool outputs, or both.
     * 
     * @return if this lock method supports input or output locking.
     */
    public boolean supportsContentLocking() {
        return supportsInputLocking() || supportsOutputLocking();
    }

    /**
     * Returns true if this locking method potentially locks inputs for a tool or human interaction.
     * 
     * @return if the method can lock inputs.
     */
    public boolean supportsInputLocking() {
        // Any type starting with "IN" counts, so a type such as "INOUT" supports both input and
        // output locking. A null type throws here.
        return this.type.startsWith("IN");
    }

    /**
     * Returns true if this locking method potentially locks outputs for a tool or human interaction.
     * 
     * @return if the method can lock outputs.
     */
    public boolean supportsOutputLocking() {
        // The check is case-sensitive. "FILE" and "DIRECTORY" match neither prefix nor suffix, so
        // those types report no content locking.
        return this.type.endsWith("OUT");
    }

    /**
     * Returns true if this lock method can be used to lock an input/output file or directory.
     * 
     * @return if this method can be used for file locks.
     */
    public boolean supportsFileLocking() {
        // Only these two exact, case-sensitive values count as file locking.
        return type.equals("FILE") || type.equals("DIRECTORY");
    }

    /**
     * Returns true if this locking method locks the parent directory of a tool input/output, instead of the exact resource to
     * be read/written.
     * 
     * @return if the method locks the containing directory instead of the file itself.
     */
    public boolean locksDirectory() {
        return type.equals("DIRECTORY");
    }

    public void putImplementationClassName(String protocol, String implementationClassName) {
        // A second call for the same protocol replaces the earlier class name.
        implementations.put(protocol, implementationClassName);
    }

    public String lookupImplementationClassName(String protocol) {
        // Returns null when no implementation is registered for the protocol.
        return implementations.get(protocol);
    }

    public Collection<String> getProtocols() {
        // This is the map's live key view, so removing a protocol here also removes its mapping.
        // Iteration order is not fixed.
        return implementations.keySet();
    }

    @Override
    public String toString() {
        return "File lock method " + displayName;
    }

}
