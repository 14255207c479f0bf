package emds.mapping;

import emds.mapping.expr.Expression;
import emds.ngraph.model.nodes.TextModel;
import emds.util.XMLEncoder;
import emds.util.type.ArgumentType;
import emds.util.type.ArgumentTypes;

import java.text.MessageFormat;

import javax.xml.stream.XMLStreamException;

/**
 * a parameter of a user defined function.
 */
public class Parameter extends TextModel {
    /** (function body) owner of this parameter. */
    private ParameterOwner owner;
    /** name of this parameter. */
    private String name;
    /** value type of this parameter. */
    private ArgumentType type;
    /** formal flag, indicating if this is an optional parameter or not. */
    private boolean isOptional;

    /**
     * create instance for given attributes.
     * @param owner
     *          owner of the parameter
     * @param name
     *          name of the parameter
     * @param type
     *          value type
     * @param opt
     *          flag: is optional (no value assigned for "null"?)
     */
    public Parameter(ParameterOwner owner, String name, ArgumentType type, boolean opt) {
        this.name = name;
        this.type = type;
        this.owner = owner;
        this.isOptional = opt;
    }

    /**
     * create instance for given attributes.
     * @param owner
     *          function owner of the parameter
     * @param name
     *          name of the parameter
     * @param cls
     *          value type
     * @param required
     *          flag: is required (no value assigned for "null"?)
     */
    public Parameter(AbstractFunction owner, String name, Class<?> cls,
            boolean required) {
        this.name = name;
        this.type = ArgumentTypes.getArgType(cls);
        this.owner = owner;
        this.isOptional = !required;
    }

    /**
     * create clone.
     * @param other
     */
    private Parameter(Parameter other) {
        this.name = other.name;
        this.type = other.type;
        this.owner = other.owner;
        this.isOptional = other.isOptional;
        // The clone shares owner and type with the original and keeps its structural parent.
        this.structParent = other.structParent;
    }

    /**
     * return a clone of this parameter.
     * @return
     */
    @Override
    public Parameter makeClone() {
        return new Parameter(this);
    }

    /**
     * get function body this parameter is attached to.
     * @return
     */
    public ParameterOwner getOwner() {
        return owner;
    }

    /**
     * get sequence index.
     * @return
     */
    public int getPosition() {
        // The position comes from the owner's list, so it can change when parameters are added or
        // removed.
        return owner.getPositionof(this);
    }

    @Override
    public String getTextContent() {
        return name;
    }

    /**
     * get simple name of parameter.
     * @return
     */
    public String getSimpleName() {
        return name;
    }

    /**
     * set simple name of parameter.
     *
     * @param newName
     */
    public void setSimpleName(String newName) {
        this.name = newName;
    }

    /**
     * get type of this parameter.
     * @return value type
     */
    public ArgumentType getValueType() {
        return type;
    }


    @Override
    public String toString() {
        // The type comes first, e.g. type String and name x print as "String Parameter x".
        return MessageFormat.format("{1} Parameter {0}", name, type);
    }

    /**
     * check if given expression is assignable to this parameter.
     * @param argExpr
     * @return
     */
    public boolean isAssignable(Expression argExpr) {
        ArgumentType argType = argExpr.getType();
        // An expression with no type is never assignable; otherwise a subtype or the same Java
        // class is required.
        return argType != null
                && (argType.isSubtype(type) || argType.getJavaClass() == type.getJavaClass());
    }

    /**
     * set value type (used when parsing from external text).
     * @param valueType
     */
    public void setValueType(ArgumentType valueType) {
        this.type = valueType;
    }

    /**
     * cast given value to predefined result type.
     * @param value
     * @return
     */
    public Object castValue(Object value) {
        return this.type.cast(value);
    }

    /**
     * @return the isOptional
     */
    public boolean isOptional() {
        return isOptional;
    }

    /**
     * @param isOptional the isOptional to set
     */
    public void setOptional(boolean isOptional) {
        this.isOptional = isOptional;
    }

 // ------------------------------------------------------------------
// formal properties
// ------------------------------------------------------------------

    /**
     * @return the isRequired
     */
    public boolean isRequired() {
        // Same field as isOptional, inverted; there is no separate required state.
        return !isOptional;
    }

    /**
     * @param isRequired the isRequired to set
     */
    public void setRequired(boolean isRequired) {
        this.isOptional = !isRequired;
    }

    /**
     * get Java class representation.
     * @return
     */
    public Class getJavaClass2() {
        // The optional flag is passed on, so an optional parameter may map to a different class
        // than a required one.
        return type.getJavaClass2(isOptional);
    }

    /**
     * Serialize this node to given string builder.
     * @param classBody
     *          the container
     */
    public void serialize(StringBuilder classBody) {
        // Writes a Java parameter declaration such as "String x".
        String javaTypename = this.getJavaClass2().getSimpleName();
        classBody.append(javaTypename);
        classBody.append(' ');
        classBody.append(name);
    }

    /**
     * serialize this parameter to given XML encoder.
     * @param encoder
     * @throws XMLStreamException
     */
    public void serialize(XMLEncoder encoder) throws XMLStreamException {
        // Writes an empty element, e.g. <par name="x" type="..." opt="true"/>.
        encoder.startElement("par");
        encoder.writeAttribute("name", name);
        encoder.writeAttribute("type", type.getTypename());
        encoder.writeAttribute("opt", isOptional);
        encoder.endElement();
    }
}
