package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.TokenRecoveryData;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * Defines an interface for remote management of process engine instance recovery.<br>
 * Erlaubt es, die Fortsetzungspunkte von Prozessen auszulesen, sowie diese neu zu definieren.
 * The following methods already work on tokens (childprocesses) of the given process, and implicitly process token 
 * IDs are assumed to be of formvalue, that is normally recieved from getRecoveryInfo-calls.
 * Methods, which operate on recover process tokens, will have a paramater, which can
 * be filled with values to be used as new runtime values for said token.
 */

public interface ProcessRecoveryIF extends Service
{
  /** name of service*/
  public static final java.lang.String NAME = "ProcessRecoveryIF";

  /**
   * Returns the end result of local variable resolution and inheriting mechanism for the given 
   * ProcessIdentifier and TokenIdentifier. In particular, the method 
   * internally retrieves ServerIdentifiers from the RuntimeState of the process, and uses 
   * the getLocalVariables-remote-calls to that servers to collect 
   * local variable values (including any CLONE values of variables to support inheritance).
   * In addition, any local variable declarations, which have value type declVal or have no value,
   * are also added the the result transfer object. Values here are retrieved from the latest runtime state for the token, 
   * if not given as default values.
   * Names of variables are not qualified, but imply the scope of valid visibility according to the
   * inheritance rules of local variable resolution (using the token path).
   * Values of variables are however, qualified in the sense, that the ValueContainer also contains
   * information about the variable type and enumerations value types.
   * 
   * @param processIdentifier complete process identifier for given process.
   * @param tokenIdentifier absolute token path as specified by process engine.
   * @return result transfer object detailing variables to be used for processing of the token.
   * @throws EPI Exception, if either the process is not maintained by this server, or is not currently running.
   */
  @ExportServiceMethod(parameterNames = "processIdentifier,tokenIdentifier")
  public emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult getLocalVariables(emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier processIdentifier, java.lang.String tokenIdentifier) throws EpiBaseException;
  
  /**
   * Find the absolute token identifier (in dot reference syntax), which denotes the token
   * with given token identifier.
   * @param processIdentifier
   * @param tokenIdentifier
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processIdentifier,tokenIDentifier")
  public String getAbsoluteTokenIdentifier(emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier processIdentifier, String tokenIdentifier) throws EpiBaseException;
  
  /**
   * Returns the lsit of process ids and token ids for recovering of suspended processes. Normally, we can 
   * recover a particlar token, by specifying full proessID+tokenID. In some cases, we cannot specify a particular
   * savepoint, so we fall back to a default value for TokenId (in dot reference notation).
   * Current process figures can be accessed with process information-methods to retrieve the complete tokenID
   * which can be used in the other calls to recover / skip processes.
   *
   * @param processID
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processID")
  public List<TokenRecoveryData> getRecoveryList(emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier processID) throws EpiBaseException;
  
  /**
   * Setzt den Prozess ab einer bestimmten Stelle neu auf (TRY).
   * An der Stelle selbst wird AutoRetry gesetzt. Catchts werden nicht mehr beachtet. <br>
   * Diese Methode darf nur außerhalb Der BPMN Engine
   * (also vom Client) aufgerufen werden.Nimmt entsprechende Änderungen an den Transformatoren vor.
   * @param processIdentifier prozessidentifier
   * @param tokenIdentifier identifier des ProcessToken
   * @param localVariables to be overridden from empty/root process implementation.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processIdentifier,tokenIdentifier,vars")
  public void recoverProcessToken(emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier processIdentifier, String tokenIdentifier, LocalVariablesResult localVariables) throws EpiBaseException;
  
  /**
   * Beendet den Prozess. CATCH wird aktiviert.
   * Diese Methode darf nur außerhalb Der BPMN Engine
   * (also vom Client) aufgerufen werden.Nimmt entsprechende Änderungen an den Transformatoren vor.
   * @param processIdentifier prozessidentifier
   * @param tokenIdentifier identifier des ProcessToken
   * @param localVariables to be overridden from empty/root process implementation.
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processIdentifier,tokenIdentifier,vars")
  public void skipProcessToken(emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier processIdentifier, String tokenIdentifier, LocalVariablesResult localVariables) throws EpiBaseException;
 
  /**
   * Recovers a process by selecting the default token identifier(dot-reference syntax)
   * @param processIdentifier
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processIdentifier")
  public void recoverProcess(emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier processIdentifier) throws EpiBaseException;
  
  /**
   * Recovers a list of processes by selecting the default token identifier(dot-reference syntax)
   * @param processIdentifiers
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "processIDs")
  public void recoverProcesses(List<emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier> processIdentifiers) throws EpiBaseException;
  
  
  /**
   * Tries to recover all suspended processes of given scenario.
   * @param scenarioIdentifier
   * @throws EpiBaseException
   */
  @ExportServiceMethod(parameterNames = "scenarioID")
  public void recoverAllProcesses(emds.epi.decl.basedata.ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;
  
}
