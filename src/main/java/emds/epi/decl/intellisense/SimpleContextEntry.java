package emds.epi.decl.intellisense;

import javax.swing.JComponent;

/**
 * A completion entry whose replacement is a fixed text.
 */
public class SimpleContextEntry extends ContextInfoEntry
{
    private String replacementText;

    /**
     * @param category the category ({@link ContextInfoEntry#CAT_ATTRIBUTE}, ...).
     */
    public SimpleContextEntry(int category)
    {
        super(category);
    }

    /**
     * @param category the category ({@link ContextInfoEntry#CAT_ATTRIBUTE}, ...).
     * @param menuGroup the menu group of the entry, may be null.
     */
    public SimpleContextEntry(int category, String menuGroup)
    {
        super(category, menuGroup);
    }

    public void setReplacementText(String replacementText)
    {
        this.replacementText = replacementText;
    }

    /**
     * @return the fixed replacement text, whatever the context.
     */
    @Override
    public String getReplacementText(IntelliSense creator, JComponent contextComponent,
            NamespaceResolver namespaceResolver)
    {
        return replacementText;
    }
}
