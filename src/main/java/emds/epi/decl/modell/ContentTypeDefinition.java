/*
 * Abstract scenario element whose type name is fixed and whose reference is typed as
 * ContentTypeDefinition. It adds only an imported flag, which is false until set. The
 * package-private constructor limits subclasses to this package.
 */
package emds.epi.decl.modell;

public abstract class ContentTypeDefinition extends ScenarioElementImpl {

    private boolean isImported = false;

    ContentTypeDefinition(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    @Override
    public Reference<ContentTypeDefinition> getReference() {
        return new Reference<ContentTypeDefinition>(this);
    }

    @Override
    public final String getType() {
        return ContentTypeDefinition.TYPE_NAME;
    }
    public static final String TYPE_NAME = "ContentTypeDefinition";

    public boolean isImported() {
        return isImported;
    }

    public void setImported(boolean isImported) {
        this.isImported = isImported;
    }
}
