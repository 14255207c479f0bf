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
     * Returns the text of a language: the text of that language, else the default text, else the first text.
     * 
     * @param language the language code
     * @return the text, or <code>null</code> if there is none
     */
    public String getDescription(String language)
    {
        String text = descriptions.get(language != null ? language : "");
        if (text == null)
        {
            text = descriptions.get("");
        }
        if (text == null && !descriptions.isEmpty())
        {
            text = descriptions.values().iterator().next();
        }
        return text;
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
