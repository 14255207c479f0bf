package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.SimpleType;

import java.util.Map;

import ixvarex.alert.server.decl.ScenarioNameService;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * Handle to a variable by its declaration and property values. Variable.matches compares
 * getProperties by identity before comparing entries.
 */
public interface VariableReference {

    public VariableDecl getVariableDeclaration();

    public String getName();

    /**
     * @return Typ des gelesenen Wertes.
     */
    public SimpleType getValueType();

    /**
     * @return true: es wird eine skalare Variable gelesen. Sie hat ein vollständiges Set von Property
     *         Werten. false: es wird ein Wertevektor gelesen, eine Aggregation / Liste / ...
     */
    public boolean isDefinite();

    public void normalize(ScenarioNameService nameService) throws EpiBaseException;

    public Map<VariablePropertyDef, String> getProperties();

    public String getProperty(VariablePropertyDef key);

    public void writeTo(StringBuilder builder);

}
