/*
 * Runs lifecycle jobs on a background thread and lets jobs veto scenario deployment. The calling
 * thread's mode decides how a job is handled: in mode 2 it runs at once, in mode 1 it is stored as
 * postponed, and otherwise it is queued in memory once the surrounding transaction commits, after
 * being stored first if it is persistent. The worker thread refills the empty in-memory list from
 * the repository, runs the head job in its own context until it reports no more data, then deletes
 * its record and dequeues it. Failures roll back, pause 20 seconds and raise system events. The
 * job list serves as both the lock and the wait/notify monitor shared with all callers.
 */
package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.decl.server.deployment.ScenarioLifeCycleManager;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelayedScenarioLifeCycleManager extends Thread implements ScenarioLifeCycleManager {
    private static Logger logger = Logger.getLogger(DelayedScenarioLifeCycleManager.class.getCanonicalName());

    /**
     * In-memory queue shared by callers and the worker; every access except the emptiness check in
     * run holds its monitor.
     */
    private List<LifeCycleJob> jobList=new ArrayList<LifeCycleJob>();
    private ScenarioLifeCycleJobRepository persistence=null;

    /**
     * Cleared by onContainerShutdown on another thread; volatile so the worker loop sees the
     * change.
     */
    private volatile boolean running=true;
    
    /**
     * Mode per calling thread: 2 runs jobs synchronously, 1 stores persistent jobs as postponed,
     * and any other value defers them until commit. An unset value reads as 0.
     */
    private ThreadLocal<Integer> operationMode=new ThreadLocal<Integer>();
    
	/**
	 * Uses the class named by the "persistence" child when it is present, otherwise the default
	 * repository; this must run before the thread starts, because run uses the repository.
	 */
	public void loadConfiguration(ConfigurationElement element) throws Exception {
    	ConfigurationElement persistenceConfig=element.getChild("persistence");
    	if (persistenceConfig!=null) {
    		persistence=ClassLoaderHelper.loadTypedClassFromConfiguration(persistenceConfig, ScenarioLifeCycleJobRepository.class);
    	}
    	else {
    		persistence=new ScenarioLifeCycleJobRepositoryImpl();
    	}
	}


    public int getOperatingMode() {
    	if (operationMode.get()==null) return 0;
    	return operationMode.get();
    }
	
	@Override
	public boolean isDeploymentPossible(String scenarioIdentifier,List<String> resultReasons) {
		// We ignore the result if the deployment is done from the Lifecycle Manager!
    	if (Thread.currentThread() instanceof DelayedScenarioLifeCycleManager) {
    		return true;
    	}
		
    	final List<LifeCycleJob> currentJobList=new ArrayList<LifeCycleJob>();
		RuntimeContext.executeWithoutException(new ContextExec() {
			public void executeMethod() throws Exception {
		    	currentJobList.addAll(persistence.loadAvailableAndPostPonedJob(BaseNodeData.getNodeId()));
			}});
		
    	synchronized (jobList) {
        	currentJobList.addAll(jobList);
    	}
    	
    	for (LifeCycleJob job : currentJobList) {
			if (job.isDeploymentPossible(scenarioIdentifier, resultReasons)==false) return false;
		}
		
		return true;
	}

    public void onStartupContainer() throws EpiBaseException {
	    start();
    }


    /**
     * Clears the flag, notifies to end a wait on the list, and interrupts to end the 20 s error
     * sleep; it then waits up to 20 s for the thread to finish.
     */
    public void onContainerShutdown() {
	    running=false;
	    synchronized (jobList) {
	    	jobList.notify();
	    }
	    this.interrupt();
	    try {
	        this.join(20000);
        } catch (InterruptedException e) {
        }
    }
	
	@Override
	public int getPendingJobs() {
		int size;
		synchronized (jobList) {
			size=jobList.size();
		}
		return size;
	}
	
	/**
	 * Jobs with an identifier are queued at most once, so a persisted job that arrives both by the
	 * commit callback and by a repository reload is held once; jobs without an identifier are
	 * always appended.
	 */
	private void addJobToJobList(LifeCycleJob job) {
		synchronized (jobList) {
			// If the job has an Identifier and the joblist already contains a job with the same identifier,
			// we will not add it to the job list!
			if (job.getJobIdentifier()!=null) {
				for (LifeCycleJob entry : jobList) {
					if (entry.getJobIdentifier()!=null && job.getJobIdentifier().equals(entry.getJobIdentifier())) return;
				}
			}
	    	jobList.add(job);
        }
	}

	/**
	 * The job reaches the queue only when the transaction reports state 1, meaning committed; on
	 * any other outcome it is never queued.
	 */
	private void registerLifeCycleJobExecutionOnCommit(final LifeCycleJob job) {
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
        	@Override
        	public void close() {
        		// 1 = transaction committed
        		if (getProtocollState()==1) {
        	    	addJobToJobList(job);
        	    	synchronized (jobList)  {
        				jobList.notify();
        			}        		
        		}
        	}
        });
	}
	
	@Override
	public void registerLifeCycleJob(LifeCycleJob job) throws EpiBaseException {
		// executeJob returns true while work remains, so in mode 2 it is called until it returns
		// false, and any exception it throws goes to the caller.
		if (getOperatingMode()==2) {
			// In SYNC Mode the job is executed in the Calling thread.
	    	while (job.executeJob()) {
	    		// Repeat action
	    	}
		}
		else {
			if (job.isPersistent()) {
				// A postponed job gets no commit hook; it runs only after allowPostponedJobsToRun
				// marks it running and the worker reloads from the repository.
				boolean isPostPoned=getOperatingMode()==1;

				persistence.storeDeploymentJob(job,isPostPoned);
				
				if (isPostPoned==false) registerLifeCycleJobExecutionOnCommit(job);
			}
			else {
			   registerLifeCycleJobExecutionOnCommit(job);
			}
		}
	}

	@Override
	public void setOperationMode(int jobMode) {
		operationMode.set(jobMode);
	}
	
	@Override
    public void resetOperationMode() throws EpiBaseException {
		// Sets 0 rather than removing the value, which getOperatingMode also treats as the default
		// mode.
		operationMode.set(0);
    }
	

	@Override
    public void aquireReloadFromDatabase() {
    	RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
        	@Override
        	public void close() {
        		if (getProtocollState()==1) {
        	    	synchronized (jobList)  {
        				jobList.notify();
        			}        		
        		}
        	}
        });
    }
	

	
	@Override
	public void allowPostponedJobsToRun(String scenarioIdentifier) throws EpiBaseException {
		persistence.changePostPonedToRunning(scenarioIdentifier);		
		aquireReloadFromDatabase();
	}


	@Override
	public void run() {
		
		int errorCounter=0;
		
		setName("DelayedProcessLifeCycleManager");
		while (running) {
			LifeCycleJob currentJob=null;
			boolean hasMoreData=false;
			
			// The repository is polled only when the queue is empty, so already queued jobs are
			// finished before new ones are loaded.
			if (jobList.size()==0) {
				RuntimeContext.executeWithoutException(new ContextExec() {
					public void executeMethod() throws Exception {
						List<LifeCycleJob> availableJobs = persistence.loadAvailableJob(BaseNodeData.getNodeId());
						for (LifeCycleJob entry : availableJobs) {
							addJobToJobList(entry);
						}
					}}
				);
			}

			synchronized (jobList) {
	            if (jobList.size()>0) {
	            	// The head job is not removed yet; a job that returns true or throws stays at
	            	// the head and runs again in the next iteration.
	            	currentJob=jobList.get(0);
	            }
	            else {
	            	try {
	                    // Wakes on notify or after 20 s; either way currentJob is null, so the
	                    // loop repeats and reloads from the repository, which makes this a 20 s
	                    // poll.
	                    jobList.wait(20000);
                    } catch (InterruptedException e) {
                    }	            	
	            }
            }
			
			// No job to execute or stopped
			if (currentJob==null || running==false) continue;
			
			SecurityContext.assignAndImpersonateServer();
			
			// Each executeJob call gets its own context, so every step of a multi-step job commits
			// or rolls back on its own.
			RuntimeContextHandle handle=RuntimeContext.createContext(false);
			try {
	            hasMoreData=currentJob.executeJob();
	            if (hasMoreData==false) {
	                // The persisted record is deleted in the same context as the final step, and
	                // both take effect at the commit below.
	                if (currentJob.getJobIdentifier()!=null) persistence.deleteLifeCycleJob(currentJob.getJobIdentifier());
	                synchronized (jobList) {
	                	jobList.remove(0);
                    }
	                // errorCounter counts consecutive failures across jobs, so the recovery notice
	                // is sent for the first job that completes after any failure.
	                if (errorCounter>0) {
	    	            sendInfoMessageOnLifeCycleRecover(currentJob);	                	
	                }
	                errorCounter=0;
	            }
	            handle.commit();
            } catch (Exception e) {
            	errorCounter++;
            	// After a rollback the job stays queued and is retried once the 20 s sleep ends.
            	handle.rollback();
                logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.failed_to_execute_lifecycle_job", new Object[] {currentJob.getJobIdentifier(),currentJob.getClass().getSimpleName()}), e);

                if (mustInformPerSystemEvent(errorCounter)) {
                	sendSystemEventOnError(currentJob, e);                	
                }
                
                try {
	                Thread.sleep(20000);
                } catch (InterruptedException e1) {
                }
            }
            finally {
        		handle.close();
            }
		}		
	}

	/** 
	 * We will inform about the error
	 * - if it is the first error or
	 * - on every 10th error
	 */
	private boolean mustInformPerSystemEvent(int counter) {
	    // Examples: counter 1 gives true, 2 to 9 false, 10 true, 11 false, 20 true; 0 and negative
	    // values give false.
	    return (counter==1 || (counter>0 && (counter%10)==0));
    }

	/** 
	 * Fires a system Event to signal that the error was fixed
	 */
	private void sendInfoMessageOnLifeCycleRecover(LifeCycleJob currentJob) {
		EventService eventService=(EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient=eventService.getEventClient();
		
        SystemEvent tokenEvent=new SystemEvent(EventType.INFO, EventSource.SERVER_LIFECYCLE, EventAction.UNDEFINED,
        		LocalizedStringRepository.get("runtime.life_cylce_job_recoverd_from_error", new Object[] {currentJob.getJobIdentifier(),currentJob.getClass().getSimpleName()}),
        		null,null);
        eventClient.publishEventEnforced(tokenEvent);
    }


	/** 
	 * Fires a system Event to signal an error
	 */
	private void sendSystemEventOnError(LifeCycleJob currentJob, Exception e) {
		EventService eventService=(EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient=eventService.getEventClient();
		
        SystemEvent tokenEvent=new SystemEvent(EventType.ERROR, EventSource.SERVER_LIFECYCLE, EventAction.UNDEFINED,
        		LocalizedStringRepository.get("exception.failed_to_execute_lifecycle_job", new Object[] {currentJob.getJobIdentifier(),currentJob.getClass().getSimpleName()}),
        		null,EventHelper.createFromThrowable("Threadpool.poo", e));
        eventClient.publishEventEnforced(tokenEvent);
	}


	@Override
	public Set<String> getScenarioPendingOnNode(String nodeIdentifer)
			throws EpiBaseException {
		// Reads only the repository for the given node, not the in-memory queue; jobs without a
		// scenario are skipped, and the set removes duplicates.
		Set<String> pendingScenarios=new HashSet<String>();
		
		List<LifeCycleJob> currentJobList=new ArrayList<LifeCycleJob>();
    	currentJobList.addAll(persistence.loadAvailableAndPostPonedJob(nodeIdentifer));
		
    	for (LifeCycleJob jobEntry   : currentJobList) {
			String scenarioIdentifier=jobEntry.getJobDetails().getScenario();
			if (scenarioIdentifier!=null) pendingScenarios.add(scenarioIdentifier);
		}
		
		return pendingScenarios;
	}
}
