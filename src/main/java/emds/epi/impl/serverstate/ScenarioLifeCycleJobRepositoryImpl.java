/*
 * Database-backed store for deployment life-cycle jobs. Every method takes its JDBC connection
 * from the current RuntimeContext under "DATABASECONTEXT", so a context must already exist on the
 * calling thread. Each method closes only its own statements and result sets, and commit or
 * rollback stays with whoever owns the context. Jobs are stored with their class name and
 * JobDetail columns, then rebuilt by loading that class, creating it through its no-argument
 * constructor and calling setJobIdentifier and intintializeByJobDetail. Any SQL failure is wrapped
 * in TechnicalException.
 */
package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.JobDetail;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LogHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The core of everything that has to do with the life cycle job entity in the
 * database.
 */
public class ScenarioLifeCycleJobRepositoryImpl implements
        ScenarioLifeCycleJobRepository {

    /**
     * The SQL text is looked up by key once, when the class initializes.
     */
    private static String SQL_STORE_DEPLOYMENT = SQLStatementRepository
            .get("emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository.SQL_STORE_DEPLOYMENT");

    private static String SQL_SELECT_JOBS = SQLStatementRepository
            .get("emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository.SQL_SELECT_JOBS");

    private static String SQL_SELECT_JOBS_W_PP = SQLStatementRepository
            .get("emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository.SQL_SELECT_JOBS_WIST_POSTPONED");

    private static String SQL_DELETE_JOBS = SQLStatementRepository
            .get("emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository.SQL_DELETE_JOBS");

    /*
     * (non-Javadoc)
     * @see
     * emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository#changePostPonedToRunning
     * (java.lang.String)
     */
    public void changePostPonedToRunning(String scenarioIdentifier) throws EpiBaseException {
        final Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                Connection.class);

        PreparedStatement statement = null;
        try {
            // Clears the postponed flag for every job of the scenario, whatever its node.
            statement = connection.prepareStatement("update ORC_DEPLOYMENT_LIFECYCLE_JOB set DLJ_IS_POSTPONED = 0 where DLJ_SCENARIO = ?");
            statement.setString(1, scenarioIdentifier);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /*
     * (non-Javadoc)
     * @see emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository#storeDeploymentJob(emds.epi.decl.server.deployment.LifeCycleJob, boolean)
     */
    public void storeDeploymentJob(LifeCycleJob job, boolean isPostponed) throws EpiBaseException {
        final Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                Connection.class);

        IdentityService identityService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService",
                IdentityService.class);
        // Ids come from the "HILO" strategy with the "LC_" prefix, drawn from the "LIFECYCLE_JOB"
        // sequence name.
        IdentifierStrategy identityStrategy = identityService.getStrategy("HILO");

        PreparedStatement statement = null;
        JobDetail jobDetail = job.getJobDetails();

        try {
            String identifier = identityStrategy.getStringIdentifier("LIFECYCLE_JOB", "LC_");

            statement = connection.prepareStatement(SQL_STORE_DEPLOYMENT);
            statement.setString(1, identifier);
            statement.setString(2, jobDetail.getScenario());
            // The class name stored here is the one the load methods hand back to loadClass, so it
            // has to be a binary name.
            statement.setString(3, getCanonicalClassName(job.getClass()));
            statement.setString(4, jobDetail.getProcessModell());
            statement.setLong(5, jobDetail.getSnapshot());
            statement.setString(6, jobDetail.getExtCol1());
            statement.setString(7, jobDetail.getExtCol2());
            // The row gets the current node's id, not the target node in jobDetail.
            statement.setString(8, BaseNodeData.getNodeId());
            // Stored as 1 for postponed and 0 otherwise, the same value changePostPonedToRunning
            // resets to 0.
            statement.setInt(9, isPostponed ? 1 : 0);
            statement.executeUpdate();

            // The id is set on the job only after the insert succeeded, so a failed store leaves
            // the job without one.
            job.setJobIdentifier(identifier);
        } catch (SQLException e) {
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /**
     * Acquires the class name in a way that it can again be used as a class
     * name literal.
     * @param classToCheck The class.
     * @return The class name.
     */
    private String getCanonicalClassName(Class<?> classToCheck) {
        // For a nested class this gives "pkg.Outer.Inner", which loadClass cannot resolve.
        String canonicalName = classToCheck.getCanonicalName();

        // Might be we have an enclosing class
        try {
            ScenarioLifeCycleJobRepositoryImpl.class.getClassLoader().loadClass(canonicalName);
            return canonicalName;
        } catch (Exception e) {
            int idxOfLastDot = canonicalName.lastIndexOf(".");
            // Replaces only the last dot with '$', so "pkg.Outer.Inner" becomes "pkg.Outer$Inner";
            // this covers one level of nesting.
            return canonicalName.substring(0, idxOfLastDot) + "$" + canonicalName.substring(idxOfLastDot + 1);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository#deleteLifeCycleJob
     * (java.lang.String)
     */
    public void deleteLifeCycleJob(String jobIdentifier) throws EpiBaseException, RuntimeException {
        final Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                Connection.class);

        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement(SQL_DELETE_JOBS);
            statement.setString(1, jobIdentifier);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(statement);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository#loadAvailableJob
     * (java.lang.String)
     */
    @SuppressWarnings("unchecked")
    public List<LifeCycleJob> loadAvailableJob(String nodeIdentifier) throws EpiBaseException {
        final Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                Connection.class);

        PreparedStatement statement = null;
        ResultSet resSet = null;
        List<LifeCycleJob> result = new ArrayList<LifeCycleJob>();
        try {
            statement = connection.prepareStatement(SQL_SELECT_JOBS);
            // The query is bound to the current node's id; the nodeIdentifier argument only
            // becomes the target node of each rebuilt JobDetail.
            statement.setString(1, BaseNodeData.getNodeId());
            resSet = statement.executeQuery();
            while (resSet.next()) {
                String jobId = resSet.getString(1);
                String jobType = resSet.getString(3);
                // Columns are read in this order: 2 scenario, 4 process model, 5 snapshot, 6 and 7
                // extension columns, while column 1 is the id and column 3 the class name.
                JobDetail detail = new JobDetail(resSet.getString(2), resSet.getString(4), resSet.getLong(5), resSet.getString(6),
                        resSet.getString(7), nodeIdentifier);

                Class<LifeCycleJob> jobClass = (Class<LifeCycleJob>) ScenarioLifeCycleJobRepositoryImpl.class.getClassLoader()
                        .loadClass(jobType);
                // This needs a public no-argument constructor on every stored job class.
                LifeCycleJob job = jobClass.newInstance();
                job.setJobIdentifier(jobId);
                job.intintializeByJobDetail(detail);
                result.add(job);
            }
        } catch (Exception e) {
            // A bad row, whether from SQL, an unknown class or a failed instantiation, fails the
            // whole load, and the jobs already built are dropped. No rows gives an empty list.
            LogHelper.logError("Failed to load job from database", e);
            throw new TechnicalException("Failed to load job from database", e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository#loadAvailableAndPostPonedJob(java.lang.String)
     */
    @SuppressWarnings("unchecked")
	public List<LifeCycleJob> loadAvailableAndPostPonedJob(String nodeIdentifier) throws EpiBaseException {
        final Connection connection = (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",
                Connection.class);

        PreparedStatement statement = null;
        ResultSet resSet = null;
        List<LifeCycleJob> result = new ArrayList<LifeCycleJob>();
        try {
            statement = connection.prepareStatement(SQL_SELECT_JOBS_W_PP);
            // Unlike loadAvailableJob, this binds the given nodeIdentifier itself, and the query
            // also returns postponed jobs.
            statement.setString(1, nodeIdentifier);
            resSet = statement.executeQuery();
            while (resSet.next()) {
                String jobId = resSet.getString(1);
                String jobType = resSet.getString(3);
                JobDetail detail = new JobDetail(resSet.getString(2), resSet.getString(4), resSet.getLong(5), resSet.getString(6),
                        resSet.getString(7), nodeIdentifier);

                Class<LifeCycleJob> jobClass = (Class<LifeCycleJob>) ScenarioLifeCycleJobRepositoryImpl.class.getClassLoader()
                        .loadClass(jobType);
                LifeCycleJob job = jobClass.newInstance();
                job.setJobIdentifier(jobId);
                job.intintializeByJobDetail(detail);
                result.add(job);
            }
        } catch (Exception e) {
            LogHelper.logError("Failed to load job from database", e);
            throw new TechnicalException("Failed to load job from database", e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }

        return result;
    }

}
