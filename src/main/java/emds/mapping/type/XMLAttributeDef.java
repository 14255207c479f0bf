package emds.mapping.type;

import emds.mapping.IdGenerator;
import emds.mapping.expr.AbstractNodeExpression;
import emds.mapping.expr.Expression;
import emds.mapping.expr.XMLAttributePathExpression;
import emds.ngraph.ChangeState;
import emds.ngraph.model.nodes.TextModel;
import emds.util.type.ArgumentType;
import emds.util.type.SimpleType;

import java.text.MessageFormat;

import javax.xml.namespace.QName;

/**
 * A regular XML attribute
 */
public final class XMLAttributeDef extends TextModel implements AttributeDef {
    /** The parent element */
    private BaseContentDef owner;
    /** The qualified name */
    private QName name;
    /** The type */
    private SimpleTypeDefInterface type;
    /** Indicates whether the value is optional or required */
    private boolean isOptional;
    /** The default value of the attribute. May be null */
    private Object defaultValue;
    /** Whether the value is fixed */
    private boolean fixed;
    /** Any documentation or application information */
    private XMLSchemaAnnotation annotation;

    /**
     * Create a new attribute definition.
     *
     * @param owner        the parent element
     * @param name         the qualified name
     * @param id           the attribute identifier
     * @param type         the value type
     * @param isOptional   true if the attribute is optional
     * @param defaultValue the default value or null
     * @param isFixed      true if the value is fixed
     */
    public XMLAttributeDef(BaseContentDef owner, QName name, String id, SimpleTypeDefInterface type, boolean isOptional,
                           Object defaultValue, boolean isFixed) {
        this.owner = owner;
        this.name = name;
        super.setId(id);

        this.type = type;
        this.isOptional = isOptional;
        this.defaultValue = defaultValue;
        this.fixed = isFixed;
    }

    @Override
    public String getTextContent() {
        return getSimpleName();
    }

    @Override
    public XMLAttributeDef makeClone() {
        // The clone has no owner and no id. setSimpleName and copyFrom dereference the owner, so
        // one must be set before calling them.
        return new XMLAttributeDef(null, this.name, (String) null, type.makeClone(), isOptional, defaultValue, fixed);
    }

    /**
     * Get the XML schema annotation.
     *
     * @return the annotation or null
     */
    public XMLSchemaAnnotation getAnnotation() {
        return annotation;
    }

    /**
     * Set the XML schema annotation.
     *
     * @param annotation the new annotation or null
     */
    public void setAnnotation(XMLSchemaAnnotation annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the documentation for this attribute definition.
     *
     * @return the documentation text
     */
    public String getDocumentation() {
        if (annotation == null) {
            return "";
        }
        // This returns an empty string when there is no annotation, and otherwise the trimmed
        // text.
        return annotation.getDocumentation().trim();
    }

    /**
     * Set the documentation text of this attribute definition.
     *
     * @param text the new text
     */
    public void setDocumentation(String text) {
        if (annotation == null) {
            annotation = new XMLSchemaAnnotation(text);
        } else {
            annotation.setDocumentation(text);
        }
    }

    /**
     * Returns true if the other entity has an equal structure
     *
     * @param other the other entity to compare with
     * @return true if the other entity has an equal structure
     */
    public boolean hasEqualStructure(AttributeDef other) {
        if (this == other) {
            return true;
        }
        // Only the name, type structure, optional flag, fixed flag and default value are compared.
        // The id, owner and annotation are ignored.
        if (!name.equals(other.getName())) {
            return false;
        }
        if (!type.hasEqualStructure(other.getContentType())) {
            return false;
        }
        if (this.isOptional != other.isOptional()) {
            return false;
        }
        if (this.isFixed() != other.isFixed()) {
            return false;
        }

        if (defaultValue != null) {
            return defaultValue.equals(other.getDefaultValue());
        } else {
            return other.getDefaultValue() == null;
        }
    }

    void changeId(IdGenerator idGenerator, String prefix) {
        // The new id is the prefix followed by the generator's next value.
        StringBuilder builder = new StringBuilder(10);
        builder.append(prefix);
        builder.append(idGenerator.nextId());
        super.setId(builder.toString());
    }

    void copyFrom(XMLAttributeDef newAttr) {
        // The type and annotation are cloned so that this definition never shares mutable state
        // with newAttr.
        type = newAttr.type.makeClone();
        isOptional = newAttr.isOptional;
        defaultValue = newAttr.defaultValue;
        fixed = newAttr.fixed;
        // The attribute is removed while it still carries its old name and re-added only after the
        // new name is set.
        owner.removeAttribute(this);
        name = newAttr.name;

        if (newAttr.annotation == null) {
            annotation = null;
        } else {
            annotation = newAttr.annotation.clone();
        }
        owner.addAttribute(this);
        owner.logChange(ChangeState.CHANGED, this);
    }

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public String getTargetNamespace() {
        return name.getNamespaceURI();
    }

    @Override
    public String getSimpleName() {
        return name.getLocalPart();
    }

    @Override
    public String toString() {
        // Placeholder {1} is the base type and {0} is the qualified name, so the type comes first
        // in the output.
        return MessageFormat.format("{1} attribute {0}", name, type.getBaseType());
    }

    /**
     * Set a new simple name for the attribute.
     *
     * @param simpleName the new name.
     */
    public void setSimpleName(String simpleName) {
        // An unchanged name returns early. Otherwise the owner must be non-null and must accept
        // the rename, or the name stays as it is.
        if (simpleName.equals(getSimpleName())) {
            return;
        }

        // The namespace URI and prefix are kept, and only the local part changes.
        QName newName = new QName(name.getNamespaceURI(), simpleName, name.getPrefix());
        if (owner.renameAttribute(this.name, newName)) {
            this.name = newName;
        }
    }

    @Override
    public SimpleTypeDefInterface getContentType() {
        return type;
    }

    /**
     * Replace the content type with a new one.
     *
     * @param contentType the new type
     */
    public void setContentType(SimpleTypeDefInterface contentType) {
        this.type = contentType;
    }

    @Override
    public SimpleType getValueType() {
        return type.getBaseType();
    }

    @Override
    public void setValueType(SimpleType valueType) {
        // This replaces the whole type definition with the one looked up for the base type.
        this.type = BaseTypeDef.lookupSimpleType(valueType);
    }

    /**
     * Returns true if the type of the expression is an instance of the parameter type.
     *
     * @param argExpr the expression which should be tested
     * @return true if the expressions type can be assigned
     */
    @Override
    public boolean isAssignable(Expression argExpr) {
        ArgumentType argType = argExpr.getType();
        // An expression with no type is never assignable.
        return argType != null && argType.isSubtype(type.getBaseType());
    }

    @Override
    public boolean isOptional() {
        return isOptional;
    }

    public void setOptional(boolean isOptional) {
        this.isOptional = isOptional;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fix) {
        this.fixed = fix;
    }

    @Override
    public XMLAttributePathExpression getExpression(AbstractNodeExpression contextExpr) {
        return new XMLAttributePathExpression(this, contextExpr);
    }

    @Override
    public BaseContentDef getOwner() {
        return owner;
    }

    public void setOwner(BaseContentDef owner) {
        this.owner = owner;
    }
}
