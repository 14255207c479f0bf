/*
 * Records one preferred serializer, whose identifier and display name are fixed at construction,
 * plus a growing list of alternative serializer names.
 */
package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a preferred format serializer and a list of (alternative) available style serializers.
 *
 */
public class FormatSerializers {

    private String preferredSerializer;
    private String preferredDisplayName;
    private List<String> alternatives;

    public FormatSerializers(String ident, String displayName) {
        this.alternatives = new ArrayList<>();
        this.preferredSerializer = ident;
        this.preferredDisplayName = displayName;
    }

    public String getPreferredSerializer() {
        return preferredSerializer;
    }

    public String getPreferredSerializerName() {
        return preferredDisplayName;
    }

    /**
     * Returns the field's own list rather than a copy, so callers that change it change this
     * object; addAlternative appends without checking for duplicates or null.
     */
    public List<String> getAlternatives() {
        return alternatives;
    }

    public void addAlternative(String alt) {
        this.alternatives.add(alt);
    }
    
}
