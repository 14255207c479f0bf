package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Schnittstelle für lokale Sequenzen
 * <p/>
 * Erlaubt Abschaltung der GlobalUnique Verwendung. Im Deployment muss sichergestellt sein, dass kein Node doppelte ProcessInstanceIDs erhält.
 * <p/>
 */
public interface IdentifierStrategy {

  /**
   * Liefert Strategyname für Administration
   *
   * @return Strategyname
   */
  String getStrategyName();

  /**
   * Flag, liefert true, wenn die Generierung der IDs global über alle Cluster-Nodes eindeutig ist.
   *
   * @return - true wenn global eindeutig
   */
  boolean isGlobalUnique();

  /**
   * Liefert String-Identifier für Name und interne Parameter
   *
   * @param name   Name des Identifier
   * @param params , intern spezifizierte Parameter
   * @return formatted String-Identifier
   */
  public String getStringIdentifier (String name, String params) throws EpiBaseException;

  /**
   * Liefert nächste Long-Identifiernummer für Name
   *
   * @param name - Name
   * @return long
   */
  long getLongIdentifier (String name) throws EpiBaseException;

  /**
   * Liefert mögliche Identifiernummer für Name.
   *
   * @param name - Name
   * @return long Liefert den nächsten aktuellen Identifier, ohne den State zu verändern.
   */
  long getCurrentLongIdentifier (String name) throws EpiBaseException;

}
