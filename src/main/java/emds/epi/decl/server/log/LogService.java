/*
 * Declares a service, registered under NAME, for browsing log output in three steps: list the log
 * groups, list the files of one group, then fetch the data of one file.
 */
package emds.epi.decl.server.log;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.log.data.LogFile;
import emds.epi.decl.server.log.data.LogFileData;
import emds.epi.decl.server.log.data.LogGroup;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * 
 * Introspection service.
 *
 */
public interface LogService extends Service {

  public static final String NAME = "LogService";

  public static final String LOG_ROLE = "MonitorLog";

  /**
   * A single empty parameter name is given because this method takes no parameters.
   */
  @ExportServiceMethod(parameterNames = { "" })
  public List<LogGroup> getLogGroups() throws EpiBaseException;


  @ExportServiceMethod(parameterNames = { "group" })
  public List<LogFile> getLogFiles(LogGroup group) throws EpiBaseException;


  @ExportServiceMethod(parameterNames = { "logFile" })
  public LogFileData getLogFileData(LogFile logFile) throws EpiBaseException;

}
