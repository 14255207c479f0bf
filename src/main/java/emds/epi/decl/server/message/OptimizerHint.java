package emds.epi.decl.server.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Hint to support database optimization.
 * Hints are not guarantees to influence the executed statement.
 * Parameters are passed to the hint as additional properties.
 */
public class OptimizerHint implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String hintName;
    /**
     * Starts empty and is never null; getProps returns this map itself, so changes made through it
     * change the hint.
     */
    private Map<String, String> props = new HashMap<String, String>();
    
    public OptimizerHint(String hintName) {
        this.hintName = hintName;
    }
    
    public void addProperty(String name, String value) {
        props.put(name, value);
    }
    
    public Map<String, String> getProps() {
        return props;
    }
    
    public String getHintName() {
        return hintName;
    }
}
