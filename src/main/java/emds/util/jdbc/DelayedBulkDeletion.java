package emds.util.jdbc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.housekeeping.EventActionHouseKeeping;
import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * provides a list of ids to be used in the delete statement
 */
public class DelayedBulkDeletion {

  static Logger logger = Logger.getLogger("emds.runtime");
  private static String SQL_SELECT_BASE = SQLStatementRepository.get("emds.util.jdbc.DelayedBulkDeletion.SQL_SELECT_BASE");
  /**
   * Number of consecutive runs that hit the full maxRecords cap before a housekeeping warning is
   * published.
   */
  private static int WARN_LIMIT_MISSING_DELETES = 10; 
  
  private int repeatCount;
  private int maxRecords; 
  private int missingDeletes; 
  private String sqlSelectStatement;
  private String identifier;
  private String baseTable; 
  private int blockSize;
  private BulkDeletionStatement bulkDeletionStatement;

  /**
   * constructor for delayed deletion
   * @param identifier identifier
   * @param table table
   * @param identifierColumn identifierColumn
   * @param selectWherePart where part
   * @param blockSize block size
   * @param repeatCount repeat count
   */
  public DelayedBulkDeletion(String identifier, String table, String identifierColumn, String selectWherePart, int blockSize, int repeatCount) {
    this.identifier = identifier;
    this.blockSize = blockSize; 
    this.repeatCount = repeatCount;
    this.baseTable = table; 
    // Example: blockSize 100 and repeatCount 5 give maxRecords 500, the most that one
    // executeBulkDeletion call removes.
    this.maxRecords = blockSize * repeatCount;
    
    // The placeholders are replaced by plain text substitution, so the column, table and where
    // part end up verbatim in the SQL.
    this.sqlSelectStatement = SQL_SELECT_BASE.
            replace("(IDCOLUMN)", identifierColumn).
            replace("(TABLE)", table).
            replace("(WHEREPART)", selectWherePart);
    this.bulkDeletionStatement = BulkDeletionStatement.createBulkDeletionStatement();
    
    EnvironmentSettingsService masterData = (EnvironmentSettingsService)ServiceRegistry.getServiceInstance("EnvironmentSettingsService",  EnvironmentSettingsService.class);
    // Overrides are read from DB_CLEANUP.<identifier>.BLOCKSIZE. A non-numeric value makes
    // parseInt throw NumberFormatException out of the constructor.
    if(masterData.hasParameterValue(this.getParamBlockSize())){
    	int paramBlockSize =  Integer.parseInt(masterData.getParameterValue(this.getParamBlockSize())); 
		// Values of 50 or less are ignored with a warning, and the constructor argument is kept.
		if(paramBlockSize > 50){
			this.blockSize = paramBlockSize; 
		}else{
			logger.warning("Invalid parameter size " + this.getParamBlockSize() + ". Allowed values are greater 50");
		}
	}
    
    
    if(masterData.hasParameterValue(this.getParamRepeatCount())){
    	int paramRepeatCount =  Integer.parseInt(masterData.getParameterValue(this.getParamRepeatCount())); 
		if(paramRepeatCount > 0){
			this.repeatCount = paramRepeatCount; 
		}else{
			logger.warning("Invalid parameter size " + this.getParamRepeatCount() + ". Allowed values are greater 0");
		}
	}
    // Set after the overrides so that the deletion statement uses the effective block size.
    this.bulkDeletionStatement.setDeletionBlockSize(this.blockSize);
  }
  /**
   * returns the statement to overwrite the bulk statement
   * @return statement
   */
  public BulkDeletionStatement getBulkDeletionStatement(){
    return this.bulkDeletionStatement;
  }
  
	/**
	 * Support of overwriting the bulk deletion statement instance
	 * 
	 * @param bulkDeletionStatement bulkDeletionStatement
	 */
	public void overwriteBulkDeletionStatemtn(BulkDeletionStatement bulkDeletionStatement){
	  // A replacement statement is not given this.blockSize. It keeps whatever block size it was
	  // built with.
	  this.bulkDeletionStatement = bulkDeletionStatement;
	}
  
  
  /**
   * @return the parameter name which contains the block size
   */
  private String getParamBlockSize(){
	  return "DB_CLEANUP." + this.identifier + ".BLOCKSIZE"; 
  }
  
  /**
   * @return the parameter name which contains the count of repeats
   */
  private String getParamRepeatCount(){
	  return "DB_CLEANUP." + this.identifier + ".REPEATCOUNT"; 
  }
  
  public String getIdentifier(){
	  return this.identifier; 
  }
  
  
  /**
   * delete as many records as set by the repetition counter. Return the number of deleted records
   * @param connection database connection
   * @return number of deleted records
   */
  public int executeBulkDeletion(Connection connection) throws SQLException, EpiBaseException {
    // Auto-commit is off so that each block of deletes is committed explicitly. Blocks committed
    // before a later failure stay deleted.
    connection.setAutoCommit(false);
    List<String> candidates = loadBulkForDeletion(connection);
    int repeat = repeatCount; 
    int count = 0;
    // Ends the transaction opened by the first select before any delete runs.
    connection.commit();
    while (candidates.size() > 0 && repeat > 0) {
      this.bulkDeletionStatement.deleteCandidates(connection, candidates);
      connection.commit();
      count += candidates.size(); 
      -- repeat; 
      // Stops before loading another block once the repeat budget is used, so no select runs whose
      // result would not be deleted.
      if(repeat == 0){
        break;
      }
      candidates = this.loadBulkForDeletion(connection);
    }
    
    // Reaching the cap means every block was full and rows are likely still waiting. A short run
    // resets the streak.
    if(count < maxRecords){
    	missingDeletes = 0; 
    }
    else{
    	++ missingDeletes; 
    	// The equality test fires the warning once per streak, on the tenth consecutive full run,
    	// and not on every run after it.
    	if(missingDeletes == WARN_LIMIT_MISSING_DELETES){
    		this.notifyMissingDeletes();
    	}
    }
    return count;
  }
  
  /**
   * Trigger a health check warning for missing delete operations on the base table
   */
  public void notifyMissingDeletes()
      throws EpiBaseException{

	  EventService eventEngine = (EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
	  EventClient eventClient = eventEngine.getEventClient();
	  eventClient.publishEvent(new SystemEvent(
			  EventType.WARNING, 
			  EventSource.HOUSE_KEEPING, 
			  EventActionHouseKeeping.CLEANUP, 
			  "Attention: On table " + this.baseTable + " more records are written then deleted.", 
			  null, null));
  }
  
  
 /**
  * Select the deletion candidates for the next deletion run. 
  * @param connection database connection
  * @return list of deletion candidates
  */
  private List<String> loadBulkForDeletion(Connection connection) throws SQLException {
    PagedStatement selectData = null; 
    ResultSet resSet = null;
    try {
      // Ordering is not required here. With start position 0, only the first blockSize ids are
      // returned.
      selectData = new PagedStatement(connection, this.sqlSelectStatement, this.blockSize, false);
      List<String> result = new ArrayList<String>();
      resSet = selectData.executeQuery();
      while(resSet.next()){
        // Only the first column is read, as a string, whatever the type of the id column.
        result.add(resSet.getString(1));
      }
      return result;
      
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(selectData);
    }
  }
}
