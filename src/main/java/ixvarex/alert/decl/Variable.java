/*
 * Holds the current value of one variable instance, identified by a VariableReference whose
 * properties place it along its dimensions. Rules and expressions call matches to test whether the
 * variable lies within a scope map. setValue reports whether an update changed the stored value,
 * and the typed getters convert that value, reading an unset value as false or zero.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.Map;

import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public final class Variable {

    /**
     * Identifikator der Variablen (Gleichheit und Referenzierbarkeit). Die Properties sind z.B.
     * phase=BEOP
     */
    private final VariableReference identifier;

    /**
     * Aktueller Wert der Variablen
     */
    private Object value;

    public Variable(VariableReference identifier) {
        this.identifier = identifier;
    }

    public VariableReference getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Variable ");
        identifier.writeTo(builder);
        if (value != null) {
            builder.append(" (");
            builder.append(value);
            builder.append(')');
        }
        return builder.toString();
    }

    public boolean matches(Map<VariablePropertyDef, String> identifiers) {
        // When the scope is the very same map the reference holds, the variable matches without
        // comparing entries.
        if (identifier.getProperties() == identifiers) {
            return true; // special case
        }
        // Every scope entry must equal the variable's property for that key, and variable
        // properties absent from the scope are ignored, so an empty scope matches any variable.
        // For example, scope {phase=BEOP} matches a variable whose phase is BEOP and fails one
        // whose phase is null.
        for (Map.Entry<VariablePropertyDef, String> ident : identifiers.entrySet()) {
            VariablePropertyDef key = ident.getKey();
            String varValue = getProperty(key);
            Object identVal = ident.getValue();
            if (!identVal.equals(varValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param newValue
     *            neuer Wert der Variablen
     * @return true: Wert hat sich geändert.
     */
    public boolean setValue(Object newValue) {
        boolean changed;
        // Change is judged with equals. Null to null counts as unchanged, null to any value counts
        // as a change, and the new value is stored in every case.
        changed = value == null ? newValue != null : !value.equals(newValue);
        value = newValue;
        return changed;
    }

    public Object getValue() {
        return value;
    }

    public boolean getBoolValue() throws ConfigurationException {
        if (value == null) {
            // An unset value reads as false; only a non-Boolean value throws.
            return false;
        }
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        throw new ConfigurationException(toString() + " has value" + value.toString() + "; expected boolean");
    }

    public double getDoubleValue() throws ConfigurationException {
        if (value == null) {
            // An unset value reads as 0; only a non-Number value throws.
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        throw new ConfigurationException(toString() + " has value" + value.toString() + "; expected number");
    }

    public String getProperty(VariablePropertyDef key) {
        return identifier.getProperty(key);
    }

}
