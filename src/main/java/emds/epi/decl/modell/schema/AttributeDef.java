/*
 * A named attribute declaration typed either by a type QName or by an inline simple type
 * definition. Each constructor sets one of them and leaves the other null.
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public class AttributeDef extends AbstractAttribute implements DefinedSchemaObject {

    private QName typeName;
    private ContentDef simpleTypeDef;

    public AttributeDef(QName name, QName typeName, String use, String defaultRepr, boolean fixed) {
        super(name, use, defaultRepr, fixed);
        this.typeName = typeName;
    }
    
    public AttributeDef(QName name, ContentDef simpleTypeDef, String use, String defaultRepr, boolean fixed) {
        super(name, use, defaultRepr, fixed);
        this.simpleTypeDef = simpleTypeDef;
    }

	public String getName() {
        // Only the local part of the QName is returned, so the namespace is dropped.
        return name.getLocalPart();
    }

    public QName getTypeName() {
        return typeName;
    }
    public ContentDef getSimpleTypeDef() {
		return simpleTypeDef;
	}
}
