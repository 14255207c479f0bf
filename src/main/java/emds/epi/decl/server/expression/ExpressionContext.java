/*
 * Carries the namespace declarations and variable container an expression runs under;
 * PropertyAccessor.configure builds one over a fresh LocalVars, and PropertyAccessor.xpath passes
 * both parts to the XPath evaluation.
 */
package emds.epi.decl.server.expression;

import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.List;

/**
 * Basisklasse des Context-Objektes unter dem die Expression aufgerufen wird
 */
public class ExpressionContext {

    private List<NamespaceDeclaration> namespaceDecls;
    private VariableContainer variableContainer;

    /**
     * Stores both references as given, with no copy and no null check.
     */
    public ExpressionContext(List<NamespaceDeclaration> namespaceDecls,
            VariableContainer variableContainer) {
        this.namespaceDecls = namespaceDecls;
        this.variableContainer = variableContainer;
    }

    /**
     * Namespace-Liste
     * @return Liste der Namespace-Deklarationen
     */
    public List<NamespaceDeclaration> getNamespaceDecls() {
        // Returns the stored list itself, so changes by a caller show up in this context.
        return namespaceDecls;
    }

    /**
     * Variablencontainer
     * @return Aktueller Variablencontainer
     */
    public VariableContainer getVariableContainer() {
        return variableContainer;
    }

}
