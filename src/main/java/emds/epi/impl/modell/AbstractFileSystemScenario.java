package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;

/**
 * Schnittstelle für die Handhabung der FileSystemScenarios.
 */
public abstract class AbstractFileSystemScenario extends AbstractProcessScenario {

  /**
   * Der Konstruktor.
   * 
   * @param name Der Name des Scenarios.
   */
  public AbstractFileSystemScenario(String name) {
    super(name);
  }

  /**
   * Abfrage der Formatversion des Scenarios.
   * 
   * @return Die Formatversion des Scenarios.
   */
  public abstract int getFormatVersion();

  /**
   * Die Formatversion des Scenarios setzen.
   * 
   * @param formatVersion Die zu setzende Formatversion.
   * @throws emds.epi.decl.exceptions.EpiBaseException Wenn die Formatversion nicht gesetzt
   *           werden kann.
   */
  public abstract void setFormatVersion(int formatVersion) throws EpiBaseException;

  /**
   * Ein ScenarionEntry holen.
   * 
   * @param <T> Der Typ der Entry.
   * @param reference Die dem Entry zugrunde liegende Referenz.
   * @return Die Entry, oder <code>null</code>, wenn diese nicht vorhanden ist.
   */
  public abstract <T extends ScenarioElement> ScenarioEntry getEntry(Reference<T> reference);

  /**
   * Den Zwischenspeicher des Scenarios löschen.
   */
  public abstract void clearCache();

  /**
   * Im Scenario werden Dienste durch von Nachrichtendiensten ersetzt (Messages durch
   * Services)
   * 
   * @param out In out werden das Logging ausgeschrieben
   */
  public abstract void replaceMessageInterfaceByServiceInterface(PrintWriter out) throws IOException;

  public abstract void removeAllContentTypes(PrintWriter out) throws IOException;

  /**
   * Aus den DatabaseAdapter-Diensten wird das Attribute-MessageTargetType entfernt
   */
  public abstract void removeDatabaseMessageTargetType() throws Exception;
  
  /**
   * Orders infos by name with String.compareTo, which is case-sensitive. If either info or either
   * name is null the result is 0, so such entries count as equal to any other and get no fixed
   * place when sorted. The field is not final, so assigning it changes the order for all users.
   */
  public static Comparator<ScenarioElementInfo> DEFAULT_COMPARATER = new Comparator<ScenarioElementInfo>(){
    public int compare(ScenarioElementInfo o1, ScenarioElementInfo o2) {
      if(o1==null || o2==null) return 0;
      if(o1.getName()==null || o2.getName()==null) return 0;
      return o1.getName().compareTo(o2.getName());
    }};  

}
