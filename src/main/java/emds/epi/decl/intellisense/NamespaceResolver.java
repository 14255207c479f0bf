/*
 * Gives read and replace access to the namespace declarations used when entries produce
 * replacement text.
 */
package emds.epi.decl.intellisense;

import emds.epi.decl.modell.process.NamespaceDeclaration;

import java.util.List;

public interface NamespaceResolver {

    List<NamespaceDeclaration> getNamespaceDeclaration();
    
    void updateNamespaceDeclaration(List<NamespaceDeclaration> declarations);
}
