package emds.epi.impl.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Proxy invocation handler for all SQL-related objects.
 * Logs all objects not closed by the application.
 *
 */
public class SQLProxy<T> implements InvocationHandler {
    /**
     *  special logger to create SQL specific log file
     */
    private static Logger logger =
        Logger.getLogger("emds.runtime.sql");
    
    /**
     * owning connection
     */
    private DecoratedJDBCConnection connection;
    
    /**
     * Encapsulated SQL object.
     */
    private T sqlObject;
    
    /**
     * flag, that signals, that the SQL object has to perform
     * a "close" request to the internal DB connection management
     */
    private boolean wantClose;
    

    /**
     * SQL text of the wrapped object; result-set proxies are created with "". It is read only by
     * the simulated-error filter.
     */
    private String sqlStatement;
    
    /**
     * Constructor for one SQL object.
     * @param sqlObject
     */
    public SQLProxy (DecoratedJDBCConnection connection, T sqlObject, String sqlString){
        super();

        this.connection = connection;
        this.sqlObject = sqlObject;

        this.sqlStatement = sqlString;
            
        // Registration is decided once, at construction. Changing the flag later neither registers
        // nor unregisters existing proxies.
        if (DecoratedJDBCConnection.reportOpenSQLObject){
            // only ResultSet and Statement Objects need to be closed
            if (sqlObject instanceof ResultSet || sqlObject instanceof Statement){
                wantClose = true;
                connection.registerSQLObject(sqlObject);
            }
        }
    }
    
    
    /**
     * The Method logs the call of the respective method
     * @param level
     * @param method
     * @param args
     */
    private void logMethodCall(Level level, Method method, Object [] args){
        if (!connection.isLoggingEnabled()) return;
        
        if (logger.isLoggable(level)) {
            StringBuilder loggedStatement = new StringBuilder();
            loggedStatement.append(method.getName());
            loggedStatement.append("(");
            boolean colon = false;
            if (args != null)
            for (Object o : args){
                if (colon) loggedStatement.append(",");
                colon = true;
                // A null argument shows up as an empty slot between commas.
                loggedStatement.append((o == null) ? "" : o.toString());
            }
            loggedStatement.append(")");
            logger.log(level, loggedStatement.toString());
        }
    }
    
    /**
     * Test hooks for injecting failures into execute calls on statements whose SQL contains
     * "FIFO".
     */
    public static boolean simulateErrors = false;
    public static long counter = 0;
    public static int simulator = 999;
    public static boolean mustAppend = false;
    
    public static void writeLogRecord(String text, boolean append) throws FileNotFoundException {
        try {
            FileOutputStream fOut = new FileOutputStream (new File("c:/temp/sql_error_testlog.txt"), append);
            PrintStream pOut = new PrintStream (fOut);
            pOut.println(text);
            pOut.close();
        } catch (Exception err){
            err.printStackTrace();
        }
    }
    
    /**
     * This method implements the actual handler function
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable, SQLException {
        
        try {
            logMethodCall(Level.FINEST, method, args);
            
            // in case of a "close" call to the SQL object, the DBConnection is
            // informed, to de-register the SQL object
            if (method.getName().equals("close")){
                // The object is deregistered before the real close runs, so it is unregistered
                // even if close then throws.
                if (wantClose) connection.unRegisterSQLObject(sqlObject);
            }
            if (simulateErrors 
                    && method.getName().startsWith("execute") 
                    && sqlStatement.contains("FIFO")){

                // Locked on the class because counter and mustAppend are static and shared by
                // every proxy.
                synchronized (SQLProxy.class) {
                    counter++;
                    // The modulo keeps the counter below simulator. With 999, every 999th matching
                    // execute call fails.
                    counter=(counter%simulator);
                    if (counter == 0) {
                        writeLogRecord("Simulated error for : "+sqlStatement, mustAppend);
                        // The first simulated error overwrites the log file; later ones append.
                        mustAppend = true;
                        throw new SQLException ("Simulated error ");
                    }
                }
            }
            
            
            // here invoke the requested SQL  method
            Object result = method.invoke(sqlObject, args);
            
            // now handle some special methods
            if (result instanceof ResultSet){
                // Every returned ResultSet gets its own proxy, so it is logged and registered too.
                // Its empty SQL text keeps it out of the error simulation.
                return connection.createProxy((ResultSet)result, ResultSet.class, "");
            } else {
                return result;
            }
        } catch (Throwable t){
            // Any failure, including a simulated one, marks the connection as having had an error.
            connection.setConnectionHadAnError(true);

            // now tell the world the issue and the place
            if (connection.getLastStatement() != null){
                logger.severe("SQL: "+connection.getLastStatement());
            }
            logMethodCall(Level.SEVERE, method, args);            
            logger.log(Level.SEVERE, "SQL statement failed in:", t);
            
            if (t instanceof InvocationTargetException){
                // Rethrows the driver's exception so callers see the original SQLException, not
                // the reflection wrapper.
                throw ((InvocationTargetException)t).getTargetException();
            }
            throw t;
        }
    }
    
    /**
     * Getter for the SQL object (i.e. Statement or ResultSet) this proxy represents.
     * @return instance of the SQL object
     */
    public T getSqlObject(){
       return sqlObject;
    }
}
