package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.monitor.data.RecoveryData;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;
import emds.epi.decl.server.processengine.monitor.data.VariableDeclaration;

import java.util.List;

/**
 * Die Schnittstelle erlaubt es, die Fortsetzungspunkte von
 * Prozessen auszulesen, sowie diese neu zu definieren.
 */
public interface ProcessRecovery
{

  /**
   * Diese Methode liefert je Prozess-Token eine processID,
   * tokenID, die aktuelle aktivität auf welcher der Prozess steht
   * sowie leere Parameterelemente (IN und OUT)
   */
  List<TokenRecoveryData> getRecoveryList(String processID) throws EpiBaseException;

  
  /**
   * Discovery-Methode für RecoveryData von ProcessState. Alle Parameter außer processID sind optional.
   * @param processID benötigt, wenn commonRecoveryHandler nicht avalable 
   * @param tokenID wenn null kann keine Aktivität zurückgegeben werden
   * @throws EpiBaseException
   */
  RecoveryData getRecoveryData(String processID, String tokenID) throws EpiBaseException;

  /**
   * Diese Methode liefert je Prozess die auf diesem Level definierten Parameter
   */
  List<VariableDeclaration> getProcessVariables(String processID);

  /**
   * Diese Methode liefert je Prozess und Fortsetzungspunkt (Activity)
   * die Parameter dieser Aktivität
   */
  List<VariableDeclaration> getActivityVariables(String processID, int customerID);

  
  /**
   * Setzt den Prozess ab einer bestimmten Stelle neu auf (TRY).
   * An der Stelle selbst wird AutoRetry gesetzt. Catchts werden nicht mehr beachtet. <br>
   * Diese Methode darf nur innerhalb Der BPMN Engine 
   * (also per Java Transformator beispiel) aufgerufen werden.
   * 
   * @param processID
   * @param tokenID
   * @param newProcessVars neue Prozessvariablen
   * @param newTokenVars neue Tokenvariablen
   */
  void recoverProcessToken(String processID, String tokenID, VariableContainer newProcessVars, VariableContainer newTokenVars) throws EpiBaseException;

  /**
   * Beendet den Prozess. CATCH wird aktiviert.
   * Diese Methode darf nur innerhalb Der BPMN Engine
   * (also per Java Transformator beispiel) aufgerufen werden.
   * 
   * @param processID
   * @param tokenID
   * @param newProcessVars neue Prozessvariablen
   * @param newTokenVars neue Tokenvariablen
   */
  void skipProcessToken(String processID, String tokenID, VariableContainer newProcessVars, VariableContainer newTokenVars) throws EpiBaseException;

}
