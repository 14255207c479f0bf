/*
 * Shared contract for rule definitions. It covers identity and display text, activation with a
 * time window and business calendar, XML loading and saving, an ordered list of action calls, a
 * property scope, and lookups of referenced and context variables.
 */
package ixvarex.alert.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.XMLEncoder;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import ixvarex.alert.server.decl.monitor.data.rules.VariablePropertyDef;

/**
 * Common interface for all rule definitions
 */
public interface RuleDef {
  public String getUniqueIdent();

  public String getRuleType();

  public String getDisplayName();

  public void setDisplayName(String displayName);

  public String getDescription();

  public void setDescription(String description);

  public boolean isActivated();

  public void setActivated(boolean activated);

  Calendar getTimeBegin();

  void setTimeBegin(Calendar timeBegin);

  Calendar getTimeEnd();

  void setTimeEnd(Calendar timeEnd);

  String getBusinessCalendarId();

  void setBusinessCalendarId(String businessCalendarId);

  boolean isCalendarContainsDays();

  void setCalendarContainsDays(boolean calendarContainsDays);
  
  /**
   * ThresholdRuleDef calls the inherited version first, then reads its own attributes and rebuilds
   * its conditions from them.
   */
  public void initialize(Element ruleNode, boolean isImport) throws EpiBaseException, DOMException;

  public void serialize(XMLEncoder encoder) throws XMLStreamException;

  public void addActionCall(ActionCallDef action);

  public List<ActionCallDef> getActionCalls();

  /**
   * Removal by position or by instance works on the same list returned by getActionCalls.
   */
  public void removeActionCall(int index);

  public void removeActionCall(ActionCallDef action);

  public Map<VariablePropertyDef, String> getScope();

  public boolean references(Variable var);

  public Set<VariableReference> getReferencedVariables();

  public Set<VariableDecl> getContextVariables();

  /**
   * ThresholdRuleDef checks its own value, threshold and current-time declarations before
   * delegating to the inherited lookup.
   */
  public VariableDecl lookupVariableDeclaration(String varName);
}
