/*
 * Expression that reads one variable. It pairs a declaration with a scope map of property values,
 * plus the VariableReference built from the two. Parsing looks up the declaration by name and
 * source in the repository and starts the scope from the current rule's scope, overridden by any
 * constraint child elements. Serialization writes back only the constraints that differ from the
 * given rule's scope, so reading and writing are both relative to the rule. references compares
 * the variable name first, then the scope.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;
import emds.util.type.SimpleType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public class VariableRefExprDef implements ExpressionDef {
    private VariableDecl varDecl;

    private Map<VariablePropertyDef, String> scope;

    private VariableReference varRef;

    public VariableRefExprDef(VariableReference varRef) {
        this.varRef = varRef;
        this.varDecl = varRef.getVariableDeclaration();
        this.scope = varRef.getProperties();
    }

    /**
     * Leaves every field null; initialize must run before any other method.
     */
    public VariableRefExprDef() {
    }

    @Override
    public void initialize(AlertRepository repository, RuleDef currentRule, Element exprNode)
            throws EpiBaseException, DOMException {
        String varName = exprNode.getAttribute("varName");
        String varSource = exprNode.getAttribute("varSource");
        varDecl = repository.getVariable(varSource, varName);
        Element constraintNode = XMLHelper.getFirstChildElement(exprNode, "constraint");
        scope = currentRule.getScope();
        if (constraintNode != null) {
            // The scope is copied before constraints are added so the rule's own map stays
            // unmodified. Without constraints, the rule's map is used as is.
            scope = new HashMap<>(scope);
            while (constraintNode != null) {
                String dimName = constraintNode.getAttribute("property");
                // Enum valueOf throws IllegalArgumentException for an unknown property name. A
                // later constraint on the same property overwrites an earlier one.
                VariablePropertyDef constraintName = VariablePropertyDef.valueOf(dimName);
                String constraintValue = constraintNode.getAttribute("value");
                scope.put(constraintName, constraintValue);
                constraintNode = XMLHelper.getNextSiblingElement(constraintNode, "constraint");
            }
        }
        varRef = new GeneralVariableReference(varDecl, scope);
    }

    @Override
    public void serialize(RuleDef ruleDef, XMLEncoder encoder) throws XMLStreamException {
        encoder.writeAttribute("varName", varDecl.getVariableTypeName());
        encoder.writeAttribute("varSource", varDecl.getVariableSource());
        Map<VariablePropertyDef, String> ruleScope = ruleDef.getScope();
        for (VariablePropertyDef constraintName : VariablePropertyDef.values()) {
            String constraintValue = scope.get(constraintName);
            // For example, scope {phase=BEOP} under a rule scoped phase=BEOP writes nothing. Under
            // a rule with no phase it writes one constraint with property phase and value BEOP.
            if (constraintValue != null && !constraintValue.equals(ruleScope.get(constraintName))) {
                encoder.startElement("constraint");
                encoder.writeAttribute("property", constraintName.name());
                encoder.writeAttribute("value", constraintValue);
                encoder.endElement();
            }
        }
    }

    @Override
    public String toString() {
        return "$" + varRef.getName();
    }

    @Override
    public SimpleType getValueType() {
        return varDecl.getValueType();
    }

    public VariableReference getVariableReference() {
        return varRef;
    }

    @Override
    public void getReferenceVariables(Set<VariableReference> set) {
        set.add(getVariableReference());
    }

    @Override
    public boolean references(Variable var) {
        // The variable identifier's name is compared with the declaration's type name before any
        // scope entries are checked.
        if (!var.getIdentifier().getName().equals(varDecl.getVariableTypeName())) {
            return false;
        }
        return var.matches(scope);
    }

    public VariableDecl getVarDecl() {
        return varDecl;
    }

    /**
     * Only the declaration is replaced; varRef and scope keep their earlier values.
     */
    public void setVarDecl(VariableDecl varDecl) {
        this.varDecl = varDecl;
    }
    
}
