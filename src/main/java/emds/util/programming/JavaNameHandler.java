package emds.util.programming;

/**
 * Provides a method to make any string name conform to the java naming rules.
 */
public class JavaNameHandler {
    /**
     * Makes any string conform to any java name part (classname, variablename, package part...).
     * 
     * @param name
     *            the string to convert.
     * @return the resulting name part.
     */
    public static String makeJavaName(String name) {
        // Each character that cannot appear at its position becomes '_', so the length is kept,
        // e.g. "1a-b" becomes "_a_b". Empty input gives "".
        if (name.isEmpty()) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();

        if (Character.isJavaIdentifierStart(name.charAt(0))) {
            buffer.append(name.charAt(0));
        } else {
            buffer.append("_");
        }

        for (int i = 1; i < name.length(); i++) {
            if (Character.isJavaIdentifierPart(name.charAt(i))) {
                buffer.append(name.charAt(i));
            } else {
                buffer.append("_");
            }
        }

        return buffer.toString();
    }
}
