/*
 * Keeps the variable declarations of one context keyed as "name(source)", e.g. "cpu(host)"; a
 * later declaration with the same key replaces the earlier one, and getVariable looks up by that
 * key.
 */
package ixvarex.alert.decl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ContextDef {
  private Map<String, VariableDecl> variables = new HashMap<String, VariableDecl>();
  
  public ContextDef() {
  }

  public Collection<VariableDecl> getVariables() {
    return variables.values();
  }
  
  void addVariableDecl(VariableDecl decl) {
    String name = decl.getVariableTypeName();
    String source = decl.getVariableSource();
    variables.put(name + '(' + source + ')', decl);
  }
  
  public VariableDecl getVariable(String varSource, String varName) {
    return variables.get(varName + '(' + varSource + ')');
  }
}
