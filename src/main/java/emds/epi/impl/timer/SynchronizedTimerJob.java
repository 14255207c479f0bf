/*
 * Wraps another TimerJob so that its execute runs only after a named lock is acquired. The lock
 * name combines the reference's type name and ID and is scoped by its process scenario ID. The
 * lock is prepared once in the constructor and acquired on every execute through the
 * LockingRequisition held in the current runtime context. Every other TimerJob method delegates
 * unchanged to the wrapped job.
 */
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.impl.context.RuntimeContext;
import emds.util.Duration;
import emds.util.TimeUnit;

/**
 * Decorates a TimerJob callback, by adding locking
 * 
 */
public class SynchronizedTimerJob implements TimerJob
{
   private static final long serialVersionUID = 1L;

   private TimerJob decoratedTimerJob;
   private String lockNamespace;
   private String locName;

   private Duration waitTime;
   /**
    * When true, a failed acquisition skips the run quietly. When false, the failure is rethrown to
    * the caller.
    */
   private boolean ignoreLockFailure;

   public SynchronizedTimerJob(TimerJob decoratedTimerJob, Reference<?> lockObject,
         boolean ignoreLockFailure, Duration waitTime) throws EpiBaseException
   {

      this.decoratedTimerJob = decoratedTimerJob;
      this.waitTime = waitTime;
      this.ignoreLockFailure = ignoreLockFailure;
      // For example, a reference with type name "Order" and ID 42 yields the lock name "Order:42".
      this.locName = lockObject.getTypeName() + ":" + lockObject.getID();
      this.lockNamespace = lockObject.getProcessScenarioID();

      // Any exception from the service lookup or from prepareLock propagates out of the
      // constructor, so no instance is returned in that case.
      ensureLocksCreated();
   }

   public SynchronizedTimerJob(TimerJob decoratedTimerJob, Reference<?> lockObject)
         throws EpiBaseException
   {
      // By default a lock failure is ignored, and acquisition waits up to 30 seconds.
      this(decoratedTimerJob, lockObject, true, new Duration(30, TimeUnit.SECOND));
   }

   private void ensureLocksCreated() throws EpiBaseException
   {
      LockingService lockService = ServiceRegistry.getServiceInstance("LockingService",
            LockingService.class);

      lockService.prepareLock(lockNamespace, locName);
   }

   public String getDescription()
   {
      return decoratedTimerJob.getDescription();
   }

   public void execute() throws EpiBaseException
   {
      // Obtain context object and locking requisition
      LockingRequisition lockRequisition = (LockingRequisition) RuntimeContext.obtainContext()
            .getContextObject(LockingRequisition.class);
      try
      {
         // try to obtain the lock
         lockRequisition.aquireLock(lockNamespace, locName, waitTime, true, true);
      }
      catch (TechnicalException lockException)
      {
         // otherwise the execution is skipped silently
         if (!ignoreLockFailure)
         {
            // Only TechnicalException is caught. Other EpiBaseExceptions from acquisition
            // propagate whatever the flag is set to.
            throw lockException;
         }
         // Returns without error, so the caller cannot tell a skipped run from a completed one.
         return;
      }
      // call the decorated job (if lock aquired ...)
      decoratedTimerJob.execute();
   }

   public String getIdentifier()
   {
      // Identity and scheduling properties come from the wrapped job, so the wrapper reports them
      // exactly as that job does.
      return decoratedTimerJob.getIdentifier();
   }

   public boolean reExecuteOnError()
   {
      return decoratedTimerJob.reExecuteOnError();
   }

   public boolean isBoundToOriginalNode()
   {
      return decoratedTimerJob.isBoundToOriginalNode();
   }

   public boolean isGloballyUniqueTimer()
   {
      return decoratedTimerJob.isGloballyUniqueTimer();
   }

   @Override
   public String inferTargetNode() throws TechnicalException, EpiBaseException
   {
      return decoratedTimerJob.inferTargetNode();
   }
}
