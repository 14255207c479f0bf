/*
 * Holds the root of a WADL application: its documentation, the message types it includes and its
 * resources. Both lists stay null until set, and the getters return an empty list or null in that
 * case.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Application {
    private Doc doc;
    private List<Reference<MessageType>> includedTypes;
    private List<Resources> allResources;

    public Application() {
    }

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    public List<Reference<MessageType>> getIncludedTypes() {
        if (includedTypes == null) {
            return Collections.emptyList();
        }
        return includedTypes;
    }

    public void setIncludedTypes(List<Reference<MessageType>> typeRefs) {
        // Copies the caller's list, so later changes to it do not reach this object.
        this.includedTypes = new ArrayList<>(typeRefs);
    }

    /**
     * Only the first Resources entry is exposed, and setResources replaces the whole list with a
     * single entry.
     */
    public Resources getResources() {
        if ((allResources != null) && !allResources.isEmpty()) {
            return allResources.get(0);
        }
        return null;
    }

    public void setResources(Resources resources) {
        allResources = new ArrayList<>(1);
        allResources.add(resources);
    }
}
