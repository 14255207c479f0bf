package emds.epi.decl.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text given in several languages (language code to text).
 */
public class Description implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Map<String, String> descriptions = new LinkedHashMap<String, String>();

    public Description()
    {
    }

    /**
     * Adds the text of one language.
     * 
     * @param language the language code (for example "de", "en"); <code>null</code> or empty for the default text
     * @param text the text
     */
    public void addDescription(String language, String text)
    {
        descriptions.put(language != null ? language : "", text);
    }

    /**
     * @return language code to text
     */
    public Map<String, String> getDescriptions()
    {
        return descriptions;
    }

    public void setDescriptions(Map<String, String> descriptions)
    {
        this.descriptions = descriptions != null ? descriptions : new LinkedHashMap<String, String>();
    }
}
