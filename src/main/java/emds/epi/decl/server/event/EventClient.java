package emds.epi.decl.server.event;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Dieser Service wird von verschiedensten Stellen des Systems in Betrieb genommen, um Events über 
 * eine Client seitige Warteschlange zu publizieren.
 * 
 *
 */
public interface EventClient {

  /**
   * Published das Event auf alle nicht transienten Systemknoten. Transiente Prozessevents werden nicht auf anderen 
   * als dem Knoten an dem der ProzessEngineer arbeitet publiziert.<p>
   * Dieser Publisher beteiligt sich an der globalen Anwendungstransaktion
   * 
   * @param event
   */
  public void publishEvent(Event event) throws EpiBaseException;

  /**
   * Sendet das Event direkt per JMS an die Warteschlange, auf dass es dann per syncrone transaktion an die 
   * JMS Listener des System publiziert wird. Prozesevents werden somit an alle Instanzen publiziert (auch transiente)<p>
   * Dieser Publisher beteiligt sich an der globalen Anwendungstransaktion<br>
   * Enforced bedeutet in diesem Zusammenhang, dass man Warteschlangen überfüllungen in kauf nimmt. 
   * Man sollte also Artifical ProzessEventquellen prüfen.
   * 
   * @param event
   */
  public void publishEventEnforced(Event event);
  
  /** Transaktionserfolg, wenn das Event in der Warteschlange eingereiht wurde */
  public static final int IN_CURRENT_TRANSACTION = 0;
  /** Transaktionserfolg, wenn das Event erst in einer neuen Transaktion eingereiht wurde   */
  public static final int REQUIRE_NEW_TRANSACTION = 1;

  
}
