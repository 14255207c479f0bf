package emds.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This Thread cleans expired resources on the {@link ResourcePool}
 */
public class ResourceCleanupThread extends Thread
{
	/**
	 * Holding all {@link ResourcePool}s registered to check for expired resources.
	 */
	private static List<ResourcePool<?,?>> activePools = new ArrayList<ResourcePool<?,?>>();
	
	/**
	 * The thread holding and checking the {@link ResourcePool}s
	 */
	private static ResourceCleanupThread manager = null;
	
	/**
	 * If the thread has to be interrupted
	 */
	private static volatile boolean running = true;

	/**
	 * Register a new {@link ResourcePool} to cleanup
	 * @param pool
	 */
	public static void register(ResourcePool<?,?> pool){
		// Registration and thread start share one lock, so concurrent first registrations start
		// only one cleanup thread.
		synchronized(activePools){
			activePools.add(pool);
			
			if(manager == null){
				manager = new ResourceCleanupThread();
				// Daemon, so this thread alone never keeps the JVM running.
				manager.setDaemon(true);
				manager.start();
			}
		}
	}
	
	/**
	 * Unregister a {@link ResourcePool} to cleanup
	 * @param pool
	 */
	public static void unRegister(ResourcePool<?,?> pool){
		synchronized(activePools){
			activePools.remove(pool);
		}
	}
	
	
	public static void shutdown(){
		// After shutdown, manager stays set, so a later register adds its pool but starts no new
		// thread.
		if(manager != null){
			running = false;
			manager.interrupt();
			try{
				manager.join(5000);
			}catch(InterruptedException ex){
				// nothing to do
			}
		}
	}
	
	/**
	 * Main method to cleanup the active Pools
	 */
	public void run(){
		this.setName("ResourceCleanupThread");
		while(running){
			try{
				Thread.sleep(60000L); // sleep one minute
			}
			catch(InterruptedException ex){
				// An interrupt only cuts the sleep short; the running flag decides whether the
				// loop ends.
				continue;
			}
			
			// The list lock is held for the whole pass, so register and unRegister wait until
			// every pool has been checked.
			synchronized(activePools){
				for(ResourcePool<?,?> entry : activePools){
					entry.checkResourceExpiration();
				}
			}
		}
	}
}
