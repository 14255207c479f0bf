/*
 * Restores the license-manager session on a background thread: it first stops the current session
 * and then keeps requesting a new one until the observer reports a license or shutdown is called.
 * Each try waits up to WAIT_MILLIS for a license through the observer. A failed try is logged,
 * published as an error event and followed by a wait of up to WAIT_MILLIS before the next one.
 * waitForStop and shutdown share this thread's monitor, so shutdown's notify cuts that wait short.
 */
package emds.epi.impl.serverstate;

import de.ixvarex.licensemanager.commons.exception.LMException;
import de.ixvarex.licensemanager.node.service.LMNodeService;
import de.ixvarex.licensemanager.node.service.LMNodeServiceFactory;

import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventType;
import emds.util.EventHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseReconnector extends Thread {

	/**
	 * Ten seconds, used for the license wait, the pause after a failed try and the join timeout in
	 * shutdown.
	 */
	private final static int WAIT_MILLIS = 10 * 1000;
	
	private static Logger logger = Logger.getLogger("emds.epi.licenseManager");

	private final LicenseManagerObserver lmNodeObserver;
	
	/**
	 * Set by shutdown from another thread and checked by the loop condition and by waitForStop.
	 */
	private boolean stopped;
	
	public LicenseReconnector(LicenseManagerObserver lmNodeObserver) {
		super("LicenseReconnectorThread");
		this.lmNodeObserver = lmNodeObserver;
	}
	
	@Override
	public void run() {
		stopped = false;
		LMNodeService lmNodeService = LMNodeServiceFactory.getLMNodeService();
		
		// disconnect
		try {
			lmNodeService.stopSession();
		}
		catch (LMException e1) {
			logger.log(Level.SEVERE, "failed to stop license manager", e1);
			// If the old session cannot be stopped, the thread ends without any reconnect attempt.
			return;
		}
        
		boolean connected = false;
		do {
			try {
				// reconnect
				lmNodeService.requestSessionStart(lmNodeObserver);
				lmNodeObserver.waitForLicense(WAIT_MILLIS);
			
				// When no exception is thrown but no license arrived, the loop repeats at once;
				// the earlier waitForLicense already spent up to WAIT_MILLIS.
				connected = lmNodeObserver.isLicensed();
				if (connected) {
					logger.info("successfully reconnected to license manager");
					LicenseManagerObserver.publishEvent(EventType.INFO, EventAction.UNDEFINED,
							"successfully reconnected to license manager", null);
				}
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE, "reconnect to license manager failed", ex);
				ErrorContext errorContext = EventHelper.createFromThrowable("license manager", ex);
				LicenseManagerObserver.publishEvent(EventType.ERROR, EventAction.UNDEFINED, 
						"reconnect to license manager failed", errorContext);
				
				// Pauses only after a failure, so a broken license manager is retried at most
				// about every ten seconds.
				waitForStop();
			}
		}
		while (connected != true && stopped == false);		
	}

	private synchronized void waitForStop() {
		try {
			this.wait(WAIT_MILLIS);
		}
		catch (InterruptedException e1) {
			// An interrupt caused during shutdown is expected and is not logged.
			if (stopped == false)
				logger.log(Level.SEVERE, "reconnector thread was interrupted", e1);
		}
	}

	public synchronized void shutdown() {
		if (isAlive()) {
			stopped = true; 
			notify();
			try {
				// If the caller is interrupted while joining, the reconnector thread itself is
				// interrupted, which ends a pending waitForStop.
				join(WAIT_MILLIS);
			} catch (InterruptedException e) {
				interrupt();
			}
		}
	}
	
	
}
