/*
 * Abstract base for rules that compute one value expression and leave their start and end
 * conditions to subclasses. The expression comes from one of three places: a placeholder reference
 * to a dimensionless int variable set by the no-argument initialize, an expression built by the
 * AlertRepositoryService from the rule's first expr child element, or one passed to the
 * constructor. Serialization writes it back as an expr element. The description, the set of
 * referenced variables and the reference check all read this expression without a null check, so
 * it must be set before they run.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.XMLHelper;
import emds.util.XMLEncoder;
import emds.util.type.SimpleTypes;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ixvarex.alert.AlertHelper;
import ixvarex.alert.server.decl.AlertRepositoryService;
import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public abstract class ToggleRuleDef extends AbstractRuleDef {

    /**
     * Der numerische Wert, der durch diese Metrik berechnet wird.
     */
    private ExpressionDef valueExprDef;

    protected ToggleRuleDef() {
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Gives a fresh rule a non-null value expression; it is replaced later by XML parsing or
        // by setValueExpression.
        VariableDecl dummyVar = new VariableDecl("dummyVar", "dummy", Collections.EMPTY_SET, SimpleTypes.INT);
        valueExprDef = new VariableRefExprDef(AlertHelper.makeScalarVarReference(dummyVar));
    }

    @Override
    public void initialize(Element ruleNode, boolean isImport) throws EpiBaseException, DOMException {
        // Base state is loaded first because the rule itself is handed to buildExpression along
        // with the expr node.
        super.initialize(ruleNode, isImport);
        Element exprNode = XMLHelper.getFirstChildElement(ruleNode, "expr");
        AlertRepositoryService repository = ServiceRegistry.getServiceInstance("AlertRepositoryService",
                AlertRepositoryService.class);
        valueExprDef = repository.buildExpression(this, exprNode);
    }

    @Override
    protected void serializeRule(XMLEncoder encoder) throws XMLStreamException {
        super.serializeRule(encoder);
        encoder.startElement("expr");
        // The class attribute records the expression's simple class name next to the attributes
        // the expression writes itself.
        encoder.writeAttribute("class", valueExprDef.getClass().getSimpleName());
        valueExprDef.serialize(this, encoder);
        encoder.endElement();
    }

    @Override
    public final String toString() {
        String ruleType = getRuleType();
        String name = getDisplayName();
        // A missing name or one under 9 characters gets the rule type as a prefix. For rule type T
        // and name "Temp" this gives "T: Temp". An empty or null name falls back to the unique
        // ident, and a name of 9 or more characters is returned alone.
        if (name == null || name.length() < 9) {
            if (name == null || name.isEmpty()) {
                name = getUniqueIdent();
            }
            StringBuilder builder = new StringBuilder();
            builder.append(ruleType);
            builder.append(": ");
            builder.append(name);
            return builder.toString();
        } else {
            return name;
        }
    }

    public final String getFullDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append(getRuleType());
        builder.append(" on ");
        // appendRuleDetails is not final; by default it appends the expression's toString.
        appendRuleDetails(builder);
        return builder.toString();
    }

    public void appendRuleDetails(StringBuilder builder) {
        builder.append(valueExprDef);
    }

    protected ToggleRuleDef(String ident) {
        super(ident);
    }

    public ToggleRuleDef(String prefix, Map<VariablePropertyDef, String> scope, ExpressionDef exprDef)
            throws EpiBaseException {
        super(prefix, scope);
        valueExprDef = exprDef;
    }

    public abstract ExpressionDef getStartCondition();

    public abstract ExpressionDef getEndCondition();

    public ExpressionDef getValueExpression() {
        return valueExprDef;
    }

    public void setValueExpression(ExpressionDef valueExprDef) {
        this.valueExprDef = valueExprDef;
    }

    @Override
    public Set<VariableReference> getReferencedVariables() {
        // A new set is built on each call and filled by the expression, so callers may modify it.
        Set<VariableReference> set = new HashSet<>();
        valueExprDef.getReferenceVariables(set);
        return set;
    }

    @Override
    public boolean references(Variable var) {
        // Both the rule's scope and the expression must match. Because of short-circuiting, the
        // expression is not consulted when the scope already fails.
        return var.matches(getScope()) && valueExprDef.references(var);
    }

}
