package emds.epi.decl.modell.process;

import java.util.ArrayList;
import java.util.List;

/**
 * Database configuration for an activity implemented as database call
 * The statements are stored in the statement list
 */
public class DatabaseConfiguration extends JavaConfiguration 
{
    /** list of SQL statements */
    private List<String> statementList = new ArrayList<String>();
    /** name of the datasource */
    private String dataSource;
    
    /**
     * Creates a configuration with default handler for database calls 
     * @param name Name of the configuration
     */
    public DatabaseConfiguration(String name)
    {
        super(name);
        // This replaces the handler class set by the parent, so database calls are run by the
        // database activity handler.
        this.handlerClass = "emds.epi.impl.processengine.execute.DatabaseActivityHandler";
    }

    /** {@inheritDoc} */
    @Override
    public DatabaseConfiguration clone()
    {
        DatabaseConfiguration cloned = (DatabaseConfiguration) super.clone();
        // The statement list is copied so the clone's statements can change independently, while
        // the strings themselves are shared.
        cloned.statementList = new ArrayList<String>(statementList);
        return cloned;
    }
    
    public void setStatementList(List<String> statementList) 
    {
        // The given list is stored without copying, so later changes by the caller show up here.
        this.statementList = statementList;
    }

    public List<String> getStatementList() 
    {
        return statementList;
    }
    
    /**
     * Retrieves datasource of call
     * @return Data source name
     */
    public String getDataSource()
    {
        return dataSource;
    }
    
    /**
     * Sets of datasource for call
     * @param dataSource datasource name 
     */
    public void setDataSource(String dataSource)
    {
        this.dataSource = dataSource;
    }
}
