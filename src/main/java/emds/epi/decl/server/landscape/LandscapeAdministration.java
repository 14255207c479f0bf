/*
 * Declares the exported administration service for the landscape: listing entry types, reading
 * landscape information per scenario or per entry reference, reading and storing entry values, and
 * testing an entry either by scenario and reference alone or together with a supplied list of
 * values. View and update role names are declared alongside the service name.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.landscape.data.EntryTypes;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.landscape.data.LandscapeInfo;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

public interface LandscapeAdministration extends Service {

  /**
   * Service name constant used to look up this service.
   */
  String NAME = "LandscapeAdmin";

  /**
   * Role name strings, one for viewing and one for updating the landscape.
   */
  String ROLE_VIEW_LANDSCAPE = "LandscapeView";

  String ROLE_UPDATE_LANDSCAPE = "LandscapeUpdate";

  @ExportServiceMethod(parameterNames = "")
  List<EntryTypes> getEnvEntryTypes() throws EpiBaseException;

  /**
   * The Java parameter is exported as scenario here, while the methods below export the scenario
   * parameter as scenarioID.
   */
  @ExportServiceMethod(parameterNames = "scenario")
  List<LandscapeInfo> getLandcapeInfo(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;

  @ExportServiceMethod(parameterNames = "reference")
  LandscapeInfo getLandcapeInfoForEntry(String reference) throws EpiBaseException;

  /**
   * Entries are addressed by a scenario identifier plus a string reference; store and both test
   * methods use the same pair.
   */
  @ExportServiceMethod(parameterNames = "scenarioID,reference")
  List<LandscapeEntryValue> getLandscapeData(ScenarioIdentifier scenarioIdentifier, String reference) throws EpiBaseException;

  @ExportServiceMethod(parameterNames = "scenarioID,reference,data")
  void storeLandscapeData(ScenarioIdentifier scenarioIdentifier, String reference, List<LandscapeEntryValue> values)
      throws EpiBaseException;

  @ExportServiceMethod(parameterNames = "scenarioID,reference")
  void testEntry(ScenarioIdentifier scenarioIdentifier, String reference) throws EpiBaseException;

  /**
   * Takes the same three arguments as storeLandscapeData, whereas testEntry takes only the
   * scenario and reference.
   */
  @ExportServiceMethod(parameterNames = "scenarioID,reference,data")
  void testLandscapeData(ScenarioIdentifier scenarioIdentifier, String reference, List<LandscapeEntryValue> values)
      throws EpiBaseException;

}
