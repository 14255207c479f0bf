package emds.epi.impl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;

/**
 * Holds ScenarioEntry objects; entries are created by a path and listed as an array.
 */
public interface Container {
  public void initContainer() throws TechnicalException;
  /**
   * Aendert den Namen des Containers.
   * 
   * @param name
   *          Name des Containers
   *          
   * @exception ConfigurationException
   *              gibt Auskunft, welche Exception beim aendern des Namens auftrat
   *              
   * @see #getName()
   */
  public void setName(String name) throws ConfigurationException;

  /**
   * Erfragt den Namen des Containers.
   * 
   * @return String Der Name des Containers
   */
  public String getName();

  public ScenarioEntry createEntry(String path);
  

  public ScenarioEntry[] listEntries();

}
