/*
 * Runs deferred SQL deletions on a single background daemon thread that wakes every 30 seconds and
 * works through three registries in turn: plain SQL strings, two-phase deletions and bulk
 * deletions. The register methods are synchronized and never change a collection in place; they
 * build a copy and swap it in, so the unsynchronized loops in the thread iterate a snapshot that
 * is not modified underneath them. Each unit of work gets its own connection from the database
 * service, and failures are logged without stopping the other work or the thread. Calling shutdown
 * ends the loop and clears the singleton.
 */
package emds.util.jdbc;

import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelayedDeletionManager extends Thread {
	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Null until the first getInstance call, and again after shutdown.
	 */
	private static DelayedDeletionManager instance = null;
	private static String LOCK_OBJECT = "LOCK";

	private List<String> statementsToExecute = new ArrayList<String>();
	private Map<String, TwoPhaseDelition> statementsTwoPhase = new HashMap<String, TwoPhaseDelition>();
        private Map<String, DelayedBulkDeletion> bulkStatements = new HashMap<String, DelayedBulkDeletion>();
	private boolean running = true;


	/**
	 * singleton constructor
	 * 
	 * @return singleton
	 */
	public static DelayedDeletionManager getInstance() {
		// getInstance and shutdown take the same lock, so creating and clearing the singleton
		// cannot interleave.
		synchronized (LOCK_OBJECT) {
			if (instance == null) {
				instance = new DelayedDeletionManager();
				// As a daemon, the thread does not keep the JVM alive on exit.
				instance.setDaemon(true);
				instance.start();
			}
			return instance;
		}
	}

        /**
         * register a bulk statement. Only one statement per identifier is allowed. 
         * @param bulkStatement the bulk statement to be stored
         */
        public synchronized void registerStatement(DelayedBulkDeletion bulkStatement){
          String identifier = bulkStatement.getIdentifier();
          // The first registration for an identifier wins; later ones with the same identifier are
          // ignored silently.
          if (bulkStatements.containsKey(identifier)) {
                return;
        }
        // The map is replaced, not modified, because executeBulkStatements iterates it without
        // holding the lock; a loop already running keeps reading the old map.
        Map<String, DelayedBulkDeletion> copy = new HashMap<String, DelayedBulkDeletion>();
        copy.putAll(bulkStatements);
        copy.put(identifier, bulkStatement);
        bulkStatements = copy;          
        }
        

	/**
	 * Store two phase deletion statements. 
	 * @param identifier unique identifier of a table
	 * @param sqlSelect select statement
	 * @param sqlDelete delete statement
	 */
	public synchronized void registerStatement(String identifier, String sqlSelect, String sqlDelete) {
		 if (statementsTwoPhase.containsKey(identifier)) {
			return;
		 }
		 Map<String, TwoPhaseDelition> copy = new HashMap<String, TwoPhaseDelition>();
		 copy.putAll(statementsTwoPhase);
		 copy.put(identifier, new TwoPhaseDelition(identifier, sqlSelect, sqlDelete));
		 statementsTwoPhase = copy;
	}

	/**
	 * add a sql statement to be executed later on
	 * 
	 * @param sqlStatement
	 *            the statement
	 */
	public synchronized void registerStatement(String sqlStatement) {
		// Duplicates are detected by string equality, so the same SQL text is kept only once.
		if (statementsToExecute.contains(sqlStatement)) {
			return;
		}
		List<String> copy = new ArrayList<String>();
		copy.addAll(statementsToExecute);
		copy.add(sqlStatement);
		statementsToExecute = copy;
	}

	/**
	 * execute a single statement
	 * 
	 * @param sqlCommand
	 *            the sql command
	 */
	private void executeStatement(String sqlCommand) {

		RuntimeDatabaseService databaseService = 
				(RuntimeDatabaseService)ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
		
		// The statements stay registered, so the work skipped here is tried again on the next
		// 30-second cycle.
		if (databaseService == null) {
			logger.warning("database service not yet registered");
			return;
		}

		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = databaseService.getConnection(null);
			statement =  connection.prepareStatement(sqlCommand);
			statement.executeUpdate();
			connection.commit();

		} catch (Exception e) {
			// Catching every exception lets the remaining statements in this cycle still run.
			logger.log(Level.SEVERE, "Failed to execute deferred delete", e);
		} finally {
			ResourceHelper.close(statement);
			if (connection != null) {
				// The connection is handed back in the finally block even when prepare, update or
				// commit fails.
				databaseService.releaseConnection(connection);
			}
		}
	}

	/**
	 * execute all pending statements. single statements. 
	 */
	private void executeAllStatements() {
		for (String statement : this.statementsToExecute) {
			this.executeStatement(statement);
		}
	}

	/**
	 * execute a two phase statement using a new connection
	 * 
	 * @param twoPhaseCommand twoPhaseCommand
	 */
	private void executeTwoPhaseStatement(TwoPhaseDelition twoPhaseCommand) {
		
		RuntimeDatabaseService databaseService = 
		(RuntimeDatabaseService)ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);

		if (databaseService == null) {
			logger.warning("database service not yet registered");
			return;
		}

		Connection connection = null;

		try {
			connection = databaseService.getConnection(null);
			twoPhaseCommand.executeDeleteStatement(connection);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to execute deferred delete", e);
		} finally {
			if (connection != null) {
				databaseService.releaseConnection(connection);
			}
		}
	}

	/**
	 * execute all two phase statements single by single
	 */
	private void executeTwoPahseStatements() {
		for (TwoPhaseDelition statement : this.statementsTwoPhase.values()) {
			this.executeTwoPhaseStatement(statement);
		}
	}

    private void executeBulkStatement(DelayedBulkDeletion bulkStatement) {
        RuntimeDatabaseService databaseService = 
                (RuntimeDatabaseService)ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);

        if (databaseService == null) {
                logger.warning("database service not yet registered");
                return;
        }

        Connection connection = null;

        try {
                connection = databaseService.getConnection(null);
                // executeBulkDeletion commits after each deleted block; its returned count is not
                // used here.
                bulkStatement.executeBulkDeletion(connection);
        } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to execute deferred delete", e);
        } finally {
                if (connection != null) {
                        databaseService.releaseConnection(connection);
                }
        }      
    }

    private void executeBulkStatements(){
      for(DelayedBulkDeletion statement: this.bulkStatements.values()){
        this.executeBulkStatement(statement);
      }
    }
    
    
	/**
	 * stop the deletion thread and drop the singleton
	 */
	public void shutdown() {
		// The flag is set before the interrupt so the woken thread sees it at the check after the
		// sleep and returns instead of running another cycle.
		this.running = false;
		this.interrupt();
		synchronized (LOCK_OBJECT) {
			// A later getInstance call builds and starts a fresh thread, and registrations made on
			// this instance do not carry over to it.
			instance = null;
		}
	}

	/**
	 * deletion thread
	 */
	@Override
	public void run() {
		this.setName(this.getClass().getCanonicalName());
		while (this.running) {
			try {
				// An interrupt from shutdown ends the sleep early; the exception is ignored
				// because the running flag is checked right after.
				sleep(30 * 1000);
			} catch (InterruptedException e) {
			}
			if (!this.running) {
				return;
			}
			// Every cycle runs single statements first, then two-phase deletions, then bulk
			// deletions.
			this.executeAllStatements();
			this.executeTwoPahseStatements();
                        this.executeBulkStatements();
		}
	}

}
