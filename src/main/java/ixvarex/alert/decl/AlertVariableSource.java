/*
 * Contract for a provider of alert variables: a source id, the declarations it offers, and the
 * allowed values of one property of a referenced variable.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

public interface AlertVariableSource {
  /**
   * Returns a constant identifying this variable source
   */
  public String getVariableSourceId();
  public List<VariableDecl> getVariablesDeclarations();
  
  public List<String> getAllowedValues(VariableReference variableRef, 
      VariablePropertyDef variableProperty) throws EpiBaseException;
}
