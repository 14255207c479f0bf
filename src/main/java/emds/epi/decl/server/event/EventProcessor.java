package emds.epi.decl.server.event;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Interface, dass von allen processout Objekten implementiert werden muss
 * 
 *
 */
public interface EventProcessor {
  /**
   * Interface constants are implicitly public static final, so every implementation shares this
   * key.
   */
  String ATT_NAME = "name";

  /**
   * Ermittelt den Name des ProzessorObjekts (aus der Konfiguration)
   * 
   * @return
   */
  public String getName();

  /**
   * Der eigentliche Prozessor Methodenaufruf, auf den das ProcessOut Objekt mit der definierten Aktivität antwortet
   * 
   * @param event
   * @throws EpiBaseException
   */
  public void processEvent(Event event) throws EpiBaseException;

}
