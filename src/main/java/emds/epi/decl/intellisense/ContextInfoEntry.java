package emds.epi.decl.intellisense;

import javax.swing.JComponent;

/**
 * Base of a completion entry. The category is one of CAT_ATTRIBUTE, CAT_METHOD or CAT_OTHER, and
 * the menu group stays null unless it is given.
 */
public abstract class ContextInfoEntry {

    public final static int CAT_ATTRIBUTE = 0;
    public final static int CAT_METHOD = 1;
    public final static int CAT_OTHER = 2;
    private String info;
    private int category;
    private String menueGroup = null;

    public ContextInfoEntry(int category) {
        this.category = category;
    }

    public ContextInfoEntry(int category, String menuGroup) {
        this.category = category;
        this.menueGroup = menuGroup;
    }

    public String getMenueGroup() {
        return menueGroup;
    }

    public int getCategory() {
        return category;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * The inserted text is computed on each call from the IntelliSense instance, the target
     * component and the namespace resolver.
     */
    abstract public String getReplacementText(IntelliSense creator, JComponent contextComponent, NamespaceResolver namespaceResolver);

    /**
     * As default insertion of the text doesn't overwrite anything.
     * 
     * @param text The text inserted by the menu.
     * @return The index where it start to overwrite.
     */
    public int overwriteIndexPosition(String text) {
        return -1;
    }

    @Override
    public String toString() {
        // Menus that render entries through toString show the info text. It is null until setInfo
        // is called.
        return info;
    }

}
