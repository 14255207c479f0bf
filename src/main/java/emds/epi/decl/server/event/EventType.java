package emds.epi.decl.server.event;

/**
 * Typ des Events (Info, Warning, Error).
 * In der Regel werden Events in der Warteschlange landen, wenn ein Dienst für ein Event registriert wurde. Jeder Eventdienst ist
 * eine nachgelagerte Verarbeitunsgeinheit, die manche Ereignisse somit nicht möchten oder ignoriert.
 * 
 *
 */
public enum EventType {
  
  /**
   * Declaration order sets ordinal() and compareTo, giving INFO < WARNING < ERROR. Reordering the
   * constants changes both.
   */
  INFO, WARNING, ERROR
 
}
