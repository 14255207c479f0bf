/*
 * Keeps the set of HTTP methods allowed on a resource. Both constructors always add TRACE and
 * OPTIONS, and adding GET through add or the varargs constructor also adds HEAD. asNameList
 * renders the set in the enum's declaration order.
 */
package emds.epi.decl.modell.wadl;

import java.util.Collection;
import java.util.HashSet;

public class MethodSet {
    /**
     * Cached enum values, iterated to list names in declaration order.
     */
    private static MethodName[] all = MethodName.values();

    private final HashSet<MethodName> names;

    public MethodSet(Collection<MethodName> methods) {
        // The collection is copied directly, so a GET in it does not bring in HEAD the way add
        // does.
        names = new HashSet<>(methods);
        add(MethodName.TRACE);
        add(MethodName.OPTIONS);
    }

    public MethodSet(MethodName... methods) {
        names = new HashSet<>();
        for (MethodName method : methods) {
            add(method);
        }
        add(MethodName.TRACE);
        add(MethodName.OPTIONS);
    }

    public boolean contains(MethodName name) {
        return names.contains(name);
    }

    public void add(MethodName name) {
        names.add(name);
        if (name == MethodName.GET) {
            names.add(MethodName.HEAD);
        }
    }

    /**
     * Joins the contained names with a comma and space in declaration order; a set built from POST
     * gives "POST, TRACE, OPTIONS".
     */
    public String asNameList() {
        StringBuilder builder = new StringBuilder(64);
        for (MethodName name : all) {
            if (contains(name)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(name);
            }
        }
        return builder.toString();
    }
}
