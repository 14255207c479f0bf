/*
 * A string-keyed HashMap that keeps a member type name and puts it into the error raised by
 * lookup.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;

public class Catalog<V> extends HashMap<String, V> {
    static final long serialVersionUID = 1L;

    private final String memberTypeName;

    public Catalog(String memberTypeName) {
        this.memberTypeName = memberTypeName;
    }

    public Catalog(String memberTypeName, int initialCapacity) {
        super(initialCapacity);
        this.memberTypeName = memberTypeName;
    }

    /**
     * Unlike get, lookup throws a ConfigurationException that names the member type and the key. A
     * key mapped to null is treated the same as a missing key.
     */
    public V lookup(String name) throws ConfigurationException {
        V v = super.get(name);
        if(v==null)
        	throw new ConfigurationException(LocalizedStringRepository.get("exception.unknown_{0}_{1}", new Object[]{memberTypeName, name}));
        return v;
    }
}
