package emds.epi.decl.intellisense;

import emds.util.type.Parameter;

import java.util.List;

/**
 * Supplies completion entries for an editor and decides which typed characters start completion.
 */
public interface IntelliSense {

    /**
     * This method constructs a new menu for the context under the cursor.
     */
    ContextInfo getContextMenu();

    ContextInfo inferContext(String scope, List<Parameter> additionalVariables);

    boolean isContextChar(char ch);

    String createXPath(String nodePrefix, String nodeName, String childPath);

}
