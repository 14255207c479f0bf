package ixvarex.alert;

import emds.epi.decl.modell.Reference;

import java.util.EnumMap;
import java.util.Map;

import ixvarex.alert.decl.ElementVariableReference;
import ixvarex.alert.decl.GeneralVariableReference;
import ixvarex.alert.decl.VariableDecl;
import ixvarex.alert.decl.VariableReference;
import ixvarex.alert.server.decl.VariableReferenceData;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * Factory methods for variable references. Constraint maps are EnumMaps keyed by
 * VariablePropertyDef, so they iterate in enum declaration order and reject null keys.
 */
public class AlertHelper {

    public static VariableReference makeScalarVarReference(VariableDecl varDecl) {
        // An empty map means the reference carries no node, scenario or source constraint.
        Map<VariablePropertyDef, String> constraints = new EnumMap<VariablePropertyDef, String>(VariablePropertyDef.class);
        VariableReference result = new GeneralVariableReference(varDecl, constraints);
        return result;
    }


    /**
     * The caller's map is passed on directly, so later changes to it reach the reference.
     */
    public static VariableReference makeVariableReference(VariableDecl varDecl, Map<VariablePropertyDef, String> constraints) {
        return new GeneralVariableReference(varDecl, constraints);
    }



    public static VariableReference makeScenarioVarReference(VariableDecl varDecl, String orchestraNode,
            String scenarioId) {
        Map<VariablePropertyDef, String> constraints = new EnumMap<VariablePropertyDef, String>(VariablePropertyDef.class);
        // EnumMap accepts null values, so a null argument is stored as a present key with a null
        // value rather than left out.
        constraints.put(VariablePropertyDef.ORC_NODE,orchestraNode);
        constraints.put(VariablePropertyDef.SCENARIO_ID,scenarioId);
        VariableReference result = new GeneralVariableReference(varDecl, constraints);
        return result;
    }

    public static VariableReference makeElementVarReference(VariableDecl varDecl, String orchestraNode,
            Reference<?> elementRef) {
        // Unlike the overload below, this builds an ElementVariableReference from the element
        // reference instead of a constraint map.
        VariableReference result = new ElementVariableReference(varDecl, orchestraNode, elementRef);
        return result;
    }



    public static VariableReference makeElementVarReference(VariableDecl varDecl, String orchestraNode,
            String elementType, String subType) {
        Map<VariablePropertyDef, String> constraints = new EnumMap<VariablePropertyDef, String>(VariablePropertyDef.class);
        constraints.put(VariablePropertyDef.ORC_NODE,orchestraNode);
        constraints.put(VariablePropertyDef.SOURCE_TYPE,elementType);
        constraints.put(VariablePropertyDef.SOURCE_SUBTYPE,subType);
        VariableReference result = new GeneralVariableReference(varDecl, constraints);
        return result;
    }

    /**
     * This creates a scenario/element variable reference. The variable reference is a general variable reference. If you want to use
     * the {@linkplain ElementVariableReference} use {@linkplain #makeElementVarReference(VariableDecl, String, Reference)}.
     * @param varDecl The variable declaration
     * @param orchestraNode Name of the Orchestra node
     * @param scenarioId Id of the scenario the element is in
     * @param elementType The type of the orchestra element
     * @param subType The subtype of the orchestra element
     */
    public static VariableReference makeScenarioElementVarReference(VariableDecl varDecl, String orchestraNode,
            String scenarioId, String elementType, String subType) {
        Map<VariablePropertyDef, String> constraints = new EnumMap<VariablePropertyDef, String>(VariablePropertyDef.class);
        constraints.put(VariablePropertyDef.ORC_NODE,orchestraNode);
        constraints.put(VariablePropertyDef.SCENARIO_ID,scenarioId);
        constraints.put(VariablePropertyDef.SOURCE_TYPE,elementType);
        constraints.put(VariablePropertyDef.SOURCE_SUBTYPE,subType);
        VariableReference result = new GeneralVariableReference(varDecl, constraints);
        return result;
    }

    /**
     * This creates a variable reference from a {@linkplain VariableReferenceData}.
     */
    public static VariableReference makeVarReference(VariableReferenceData varRefData) {
        VariableDecl varDecl = varRefData.getVariableDecl();
        // The properties map is passed on as returned, without a copy here.
        Map<VariablePropertyDef, String> constraints = varRefData.getProperties();
        return new GeneralVariableReference(varDecl,constraints);
    }


}
