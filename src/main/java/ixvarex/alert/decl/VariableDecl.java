/*
 * Declares a variable type: its name, its source, the dimensions (property keys) its instances
 * carry, its value type and a user description. Equality, hashing and ordering use only name and
 * source, so two declarations that differ in type or dimensions are still equal. serialize writes
 * the declaration as XML attributes, listing the dimensions in enum order and writing the
 * description as text content.
 */
package ixvarex.alert.decl;

import emds.util.XMLEncoder;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public final class VariableDecl implements Serializable, Comparable<VariableDecl> {

    private static final long serialVersionUID = 1L;

    /**
     * Eindeutiger Name der Variablen
     */
    private String variableTypeName;

    /**
     * Variablen sind entweder Eigenschaften der Instanzen, oder Ergebnisse berechnet / gezaehlt werden
     * sollen. Die möglichen Quellen stehen in den jeweiligen *AlertDef (InstanceAlertDef,
     * CategoryAlertDef ...). Wird hier angegeben, von welcher Quelle die Variable ist.
     */
    private String variableSource;

    /**
     * Die Dimensionen geben an, welche Properties die Variable hat. Beispiel: gesamtProcedures hat die
     * Eigenschaft phase. Eine Regel kann Variablen der selben Menge von Dimensionen direkt untereinander
     * vergleichen bzw. verknuepfen. A1.ead(phase=BEOP) ist damit nur zulaessig, wenn die Regel selbst
     * die gleiche Dimension phase hat.
     */
    private Set<VariablePropertyDef> dimensions;

    /**
     * Type der Variablen: z.B. double
     */
    private SimpleType valueType;

    /**
     * Beschreibung fuer den User
     */
    private String description;

    public VariableDecl() {
        // Only the source gets a placeholder. Name, dimensions and type stay null until their
        // setters run, and hashCode, equals, compareTo and serialize all dereference them.
        this.variableSource = "?";
    }

    public VariableDecl(final String variableTypeName, final String variableSource,
            final Set<VariablePropertyDef> dimensions, final SimpleType valueType) {
        super();
        this.variableTypeName = variableTypeName;
        this.variableSource = variableSource;
        this.dimensions = dimensions;
        this.valueType = valueType;
    }

    public VariableDecl(String variableTypeName, SimpleType valueType, String description) {
        super();
        this.variableTypeName = variableTypeName;
        // Local variables have no dimensions, so isScalar is true for them, and isLocal depends on
        // this literal source value.
        this.variableSource = "local";
        this.dimensions = Collections.EMPTY_SET;
        this.valueType = valueType;
        this.description = description;
    }

    public boolean isLocal() {
        return "local".equals(variableSource);
    }

    @Override
    public String toString() {
        return getVariableTypeName();
    }

    public Object getDefaultValue() {
        // A datetime default is a new Date holding the time of the call; every other type uses its
        // own default.
        if (valueType == SimpleTypes.DATETIME) {
            return new Date();
        }
        return valueType.getDefault();
    }

    public String getFullDescription() {
        return "VariableDecl " + variableTypeName + " [source=" + variableSource + "]";
    }

    public void serialize(XMLEncoder encoder) throws XMLStreamException {
        encoder.writeAttribute("name", variableTypeName);
        encoder.writeAttribute("source", variableSource);
        encoder.writeAttribute("type", valueType.getTypename());
        StringBuilder dimStr = new StringBuilder();
        // Walking the enum rather than the set gives a stable order. With enum order A, B and
        // dimensions {B, A}, the output is "A,B". An empty set writes no dimensions attribute at
        // all.
        for (VariablePropertyDef dim : VariablePropertyDef.values()) {
            if (dimensions.contains(dim)) {
                if (dimStr.length() > 0) {
                    dimStr.append(',');
                }
                dimStr.append(dim.name());
            }
        }
        if (dimStr.length() > 0) {
            encoder.writeAttribute("dimensions", dimStr.toString());
        }
        // The description is written only when it is non-null and non-empty, so a blank
        // description leaves no text node.
        if (description != null && !description.isEmpty()) {
            encoder.writeTextContent(description);
        }
    }

    public String getVariableTypeName() {
        return variableTypeName;
    }

    public String getVariableSource() {
        return variableSource;
    }

    public Set<VariablePropertyDef> getDimensions() {
        return dimensions;
    }

    public boolean isScalar() {
        // Both a null and an empty dimension set count as scalar.
        return dimensions == null || dimensions.isEmpty();
    }

    /**
     * @return der Type des Wertes
     */
    public SimpleType getValueType() {
        return valueType;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal declarations always share a hash code.
        return 31 * variableSource.hashCode() + variableTypeName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison; since the class is final, this is equivalent to an instanceof
        // check.
        if (getClass() != obj.getClass()) {
            return false;
        }
        VariableDecl other = (VariableDecl) obj;
        if (!variableTypeName.equals(other.variableTypeName)) {
            return false;
        }
        if (!variableSource.equals(other.variableSource)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(VariableDecl other) {
        // Orders by name, then by source. The result is zero exactly when equals is true, so
        // sorted sets and hash sets agree on duplicates.
        int nameOrder = variableTypeName.compareTo(other.variableTypeName);
        if (nameOrder == 0) {
            return variableSource.compareTo(other.variableSource);
        }
        return nameOrder;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVariableTypeName(String variableTypeName) {
        this.variableTypeName = variableTypeName;
    }

    public void setVariableSource(String variableSource) {
        this.variableSource = variableSource;
    }

    public void setDimensions(Set<VariablePropertyDef> dimensions) {
        this.dimensions = dimensions;
    }

    public void setValueType(SimpleType valueType) {
        this.valueType = valueType;
    }

}
