package emds.util.programming;

import java.util.HashMap;
import java.util.Map;

/**
 * Transport container for compile results.
 */
public class CompileResult {
    /** Result text. Either the java compiler output or an error message. */
    private String resultText;
    /** Error flag. */
    private boolean err;
    /** Map with compiled java classes, key: fully qualified classname. */
    private Map<String, byte[]> javaClasses = new HashMap<>();

    public String getResultText() {
        return resultText;
    }

    /**
     * The first call sets the text and later calls add a newline separator, so "a" then "b" gives
     * "a\nb" with no leading newline.
     */
    public void appendResultText(String resultText) {
        if (this.resultText != null) {
            this.resultText = this.resultText + "\n" + resultText;
        } else {
            this.resultText = resultText;
        }
    }

    public boolean isErr() {
        return err;
    }

    public void setErr(boolean err) {
        this.err = err;
    }

    public Map<String, byte[]> getJavaClasses() {
        return javaClasses;
    }

    /**
     * A repeated class name replaces the earlier bytes.
     */
    public void addClass(String className, byte[] data) {
        this.javaClasses.put(className, data);
    }
}
