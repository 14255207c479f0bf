package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;

/**
 * Identifierstrategy für externe Sequenzen. Sequenzen liegen auf allgemein genutzter Datenbankschicht als Tabelle.
 *
 */
public interface ExtNumberStrategy extends IdentifierStrategy {
  /**
   * Liefert die nächste Number aus der Sequenz
   *
   * @param natConn - Datenbankverbindung
   * @param sequenceName - Name der Sequenz
   * @return nächste Nummer
   */
  long getExternalNextNumber (Connection natConn, String sequenceName) throws EpiBaseException;

}
