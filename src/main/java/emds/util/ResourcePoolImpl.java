/*
 * Keeps a bounded pool of reusable resources that a ResourceFactory creates and frees. Resources
 * handed out sit in the active list, and returned ones sit in the passive list with their release
 * time. The background ResourceCleanupThread frees passive entries older than the timeout. When
 * the limit is reached, callers that agreed to wait are queued and receive the next released
 * resource directly. A single ReentrantLock guards the lists, the wait queue and the preCreate
 * counter, and each waiter's own monitor carries the hand-off.
 */
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourcePoolImpl<ResourceType,T> implements ResourcePool<ResourceType,T>
{
	private static Logger logger = Logger.getLogger("emds.runtime");
	
	/**
	 * Wraps a returned resource with the time it went back into the pool; checkResourceExpiration
	 * measures the timeout from that time.
	 */
	private class PassiveEntry
	{
		private long relaseTime = System.currentTimeMillis();
		private ResourceType resource;
		
		public PassiveEntry(ResourceType resource)
		{
			this.resource = resource;
		}
		
		public long getRelaseTime() {
			return relaseTime;
		}
		
		public ResourceType getResource() {
			return resource;
		}
	}
	
	/**
	 * One queued caller of aquireResource(long); releaseResource fills resAssigned and notifies on
	 * this object's monitor.
	 */
	private class WaitThreadInfo
	{
		volatile ResourceType resAssigned;
		
		public WaitThreadInfo()
		{
		}
		
		public ResourceType getResAssigned() {
			return resAssigned;
		}
		
		public void setResAssigned(ResourceType resAssigned) {
			this.resAssigned = resAssigned;
		}
	}
	
	/**
	 * Resources currently handed out; together with preCreate this is what maxSize limits, while
	 * passive entries are not counted.
	 */
	private volatile List<ResourceType> active;
	private volatile List<PassiveEntry> passive;
	
	private volatile List<WaitThreadInfo> waitList;
	private volatile ReentrantLock lock = new ReentrantLock();
	private volatile ResourceFactory<ResourceType, T> resourceManager;
	private volatile T baseElement;
	private volatile long resourceTimeout = -1L;
	private volatile boolean automaticCreation = true;
	private int maxSize;
	/**
	 * Number of on-demand creations in progress; counted under the lock so that concurrent callers
	 * cannot all pass the maxSize check before any creation finishes.
	 */
	private int preCreate = 0;
	private boolean isClosed = false;
	
	public ResourcePoolImpl(int maxSize, ResourceFactory<ResourceType, T> resourceManager,T baseElement)
	{
		this.resourceManager = resourceManager;
		this.baseElement = baseElement;
		this.maxSize = maxSize;
		
		// Caps only the initial list capacity; for example, maxSize 100 gives capacity 20 and the
		// lists grow as needed.
		int createSize = maxSize > 20 ? 20 : maxSize;
		
		active = new ArrayList<ResourceType>(createSize);
		passive = new ArrayList<PassiveEntry>(createSize);
		waitList = new ArrayList<WaitThreadInfo>();
		// From now on, the cleanup thread calls checkResourceExpiration about once a minute until
		// close unregisters the pool.
		ResourceCleanupThread.register(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void initialize(int count,T element) throws EpiBaseException
	{
		logger.log(Level.INFO,"Initializing resource pool with {0} element", count);
		for(int i = 0; i < count;i++)
		{
			// Startup resources go straight into passive, and the count is not checked against
			// maxSize because passive entries are not limited.
			passive.add(new PassiveEntry(resourceManager.createResource(element,true)));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public T getConfiguration()
	{
		return baseElement;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setExpiration(long resourceTimeout)
	{
		this.resourceTimeout = resourceTimeout;
	}
	

	/**
	 * {@inheritDoc}
	 */
	public void checkResourceExpiration()
	{
		// A timeout of zero or less, including the default of -1, turns expiry off.
		if(resourceTimeout <= 0)
			return;
		
		lock.lock();
		List<PassiveEntry> check = new ArrayList<PassiveEntry>();
		// Iterates over a copy so that entries can be removed from passive inside the loop.
		check.addAll(passive);
		for(PassiveEntry entry : check)
		{
			// For example, with a timeout of 60000 an entry released at time t is freed by the
			// first check after t+60000.
			if(entry.getRelaseTime() + resourceTimeout < System.currentTimeMillis())
			{
				resourceManager.freeResource(entry.getResource());
				passive.remove(entry);
			}
		}
		lock.unlock();
	}

	/**
	 * {@inheritDoc}
	 */
	public void reset()
	{
		List<ResourceType> freeList = new ArrayList<ResourceType>();
		
		lock.lock();
		// Collects everything under the lock but frees it only after unlocking, so that slow
		// factory calls do not block other pool users.
		freeList.addAll(active);
		addAllPassive(freeList);
		active.clear();
		passive.clear();
		lock.unlock();
		
		for(ResourceType resource : freeList)
		{
			resourceManager.freeResource(resource);
		}
	}
	
	
	private void addAllPassive(List<ResourceType> result)
	{
		for(PassiveEntry entry : passive)
			result.add(entry.getResource());
	}

	
	/**
	 * {@inheritDoc}
	 */
	public List<ResourceType> getAll()
	{
		List<ResourceType> result = new ArrayList<ResourceType>();
		result.addAll(active);
		addAllPassive(result);
		return result;
	}

	/**
	 * @see emds.util.ResourcePool#enableAutomaticCreation()
	 */
	public void enableAutomaticCreation()
	{
		logger.log(Level.FINEST,"enableAutomaticCreation");
		automaticCreation = true;
	}

	/**
	 * @see emds.util.ResourcePool#disableAutomaticCreation()
	 */
	public void disableAutomaticCreation()
	{
		logger.log(Level.FINEST,"disableAutomaticCreation");
		automaticCreation = false;
	}
	

	private int getActiveResources()
	{
		// For example, with maxSize 3, two active resources and one creation in progress give 3,
		// so a new request must wait or gets null.
		return preCreate + active.size();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ResourceType aquireResource() throws EpiBaseException{
		return aquireResource(0);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ResourceType aquireResource(long waitInMillis) throws EpiBaseException{
		
		if(isClosed){
			throw new TechnicalException("Failed to aquire resource. The resource pool is closed",false);
		}
		
		logger.log(Level.FINE,"trying to acquire resource. Wait time: {0}",waitInMillis);
		
		WaitThreadInfo waitThread = null;
		
		lock.lock();

		// The lock stays held into intAquireResource, which releases it on every path.
		if(getActiveResources() < maxSize){
			return intAquireResource();
		}
		else if(waitInMillis == 0)
		{ // no resource available
			lock.unlock();
			return null;
		}
		else
		{
			logger.log(Level.FINE,"sending thread to waitlist");
			waitThread = new WaitThreadInfo();
			waitList.add(waitThread);
		}
		
		lock.unlock();
		
		logger.log(Level.FINE,"Waiting for result");
		synchronized(waitThread)
		{
			// Checked under the monitor because a release may already have assigned a resource
			// between unlocking and this point, and the notify would then be lost.
			if(waitThread.getResAssigned() == null)
			{
				try
				{
					waitThread.wait(waitInMillis);
				}
				catch(InterruptedException ex)
				{
					// nothing do do -> result is null
				}
			}
		}
		// must now be unregistered
		lock.lock();
		// The entry may already have been removed by releaseResource; this covers a timeout or
		// interrupt, so that later releases do not go to a caller that has gone.
		waitList.remove(waitThread);
		lock.unlock();
		// Null if the wait ran out or was interrupted without an assignment.
		return waitThread.getResAssigned();
	}
	
	/**
	 * Must be called while holding the lock; releases it before returning.
	 * @return resource
	 * @throws EpiBaseException 
	 */
	public ResourceType intAquireResource() throws EpiBaseException{
		ResourceType result = null;
		// we now have a free resource
		if(passive.size() > 0)
		{ // passive resource existing
			// Takes the oldest passive entry; releases append to the end.
			PassiveEntry entry = passive.remove(0);
			result = entry.getResource();
			active.add(result);
			lock.unlock();
		}
		else if(automaticCreation)
		{ // on demand creation
			preCreate ++; // !!! use preCreate (not active.size()) to avoid several aquire at the same time -> creates too much resources
			lock.unlock();
			result = createResourceOnDemand();
		}
		else
		{
			lock.unlock();
		}

		return result;
	}
	
	/**
	 * Create a new Resource
	 * @return new Resource
	 * @throws EpiBaseException
	 */
	private ResourceType createResourceOnDemand() throws EpiBaseException
	{
		logger.log(Level.INFO,"Creating extra resource {0}", baseElement );
		ResourceType resource;
		try { resource = resourceManager.createResource(baseElement,false); }
		catch (EpiBaseException | RuntimeException e) { lock.lock(); preCreate--; lock.unlock(); throw e; }
		logger.log(Level.INFO,"Extra resource created");
		lock.lock();
		active.add(resource);
		preCreate--;
		lock.unlock();
		return resource;
	}

	/**
	 * {@inheritDoc}
	 */
	public void releaseResource(ResourceType resource)
	{
		// After close, returned resources are freed instead of pooled, which is how active
		// resources are disposed of once the pool is closed.
		if(isClosed){
			resourceManager.freeResource(resource);
			return;
		}
		
		logger.log(Level.FINEST,"releasing resource");
		WaitThreadInfo waitThread = null;
		
		lock.lock();
		if(waitList.size() <= 0)
		{
			int index = -1;
			int i = 0;
			
			// Matches by identity, not equals.
			for(ResourceType res : active)
			{
				if(res == resource)
				{
					index = i;
					break;
				}
				i++;
			}
			
			if(index >= 0)
			{ // resource found
				passive.add(new PassiveEntry(resource));
				active.remove(index);
			}
			else
			{ // resource not found ... drop
				// A resource not in active, for example one handed out before reset cleared the
				// lists, is freed rather than pooled.
				resourceManager.freeResource(resource);
			}
		}
		else
		{ // assign to waiting thread
			// The oldest waiter gets the resource directly; it stays in active because it simply
			// moves from one user to another.
			waitThread = waitList.remove(0);	
			synchronized(waitThread)
			{
				waitThread.setResAssigned(resource);
				waitThread.notify();
			}
		}
		
		lock.unlock();
	}

	/**
	 * {@inheritDoc}
	 */
	public void close()
	{
		List<ResourceType> freeList = new ArrayList<ResourceType>();
		
		ResourceCleanupThread.unRegister(this);
		
		lock.lock();
		// Only passive resources are freed here; active ones are freed as their holders release
		// them, and new acquisitions now throw.
		isClosed = true;
		addAllPassive(freeList);
		passive.clear();
		lock.unlock();
		
		for(ResourceType resource : freeList)
		{
			resourceManager.freeResource(resource);
		}
	}
}
