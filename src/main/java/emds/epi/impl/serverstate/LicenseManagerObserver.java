/*
 * Receives license node callbacks and tracks whether this node is licensed. Authentication sets
 * the flag and wakes a thread blocked in waitForLicense; session stop and connection alerts clear
 * it. Heartbeats record a timestamp, which isLicensed uses only to log warnings. An alert about
 * the heartbeat channel starts a reconnector thread when no heartbeat has arrived for over a
 * minute and none is running. One shared instance is handed out by getInstance.
 */
package emds.epi.impl.serverstate;

import de.ixvarex.licensemanager.commons.bean.ErrorDetails;
import de.ixvarex.licensemanager.commons.exception.LMErrors;
import de.ixvarex.licensemanager.node.service.LMNodeObserver;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;

import java.util.Date;
import java.util.logging.Logger;

public class LicenseManagerObserver implements LMNodeObserver {
    private static Logger logger = Logger.getLogger("emds.epi.licenseManager");

    /**
     * Set to true by authentication or setLicensed, and to false by sessionStopped or by
     * connection alerts.
     */
    private boolean                licensed;
    private Date                   lastHeartBeat;
    private LicenseReconnector     reconnectorThread;

    private static LicenseManagerObserver instance;
    
    public synchronized static LicenseManagerObserver getInstance() {
        if(instance == null) {
            instance = new LicenseManagerObserver();
        }

        return instance;
    }
    
    public void sessionStopped() {
        logger.info("license released");
        licensed = false;
    }

    public void heartbeat() {
        lastHeartBeat = new Date();
    }

    public synchronized void clientAuthenticatedToServer() {
        logger.info("Authenticated at license manager");
        licensed = true;
        notify();
    }

    /**
     * Returns at once when already licensed; otherwise it returns on notify or timeout without
     * checking again, so the caller must test isLicensed. A value of 0 waits with no time limit,
     * as in Object.wait.
     */
    public synchronized void waitForLicense(long millis) throws InterruptedException {
        if(licensed == false) {
            wait(millis);
        }
    }

    public void setLicensed() {
        this.licensed = true;
    }
    
    public boolean isLicensed() {
        if (lastHeartBeat == null) {
            logger.warning("no heartbeat from license manager");
        }
        else {
            long millis = System.currentTimeMillis() - lastHeartBeat.getTime();
            // Affects only logging: for example, 90500 ms since the last heartbeat logs "older
            // than 90 seconds", and the flag is still returned unchanged.
            if (millis > (60 * 1000)) {
                long seconds = millis / 1000;
                logger.warning("last heartbeat older than " + seconds + " seconds");
            }
        }
        
        return licensed;
    }
    
    public void alert(ErrorDetails error) {
    	ErrorContext errorContext=null;
    	publishEvent(EventType.ERROR, EventAction.UNDEFINED, error.getMessage(), errorContext);

        if(error.getCode() == LMErrors.CONN_HB_CHANNEL_NOT_WRITTABLE.getCode()) {
            licensed = false;
            
            // With no heartbeat ever seen, the timestamp is set to now, so the elapsed time is
            // about 0 and this first alert starts no reconnector.
            if(lastHeartBeat == null) {
                lastHeartBeat = new Date();
            }
            
            long millisSinceLastHeartbeat = System.currentTimeMillis() - lastHeartBeat.getTime();
            // At most one live reconnector at a time; a new one is started only when none exists
            // or the previous thread has ended.
            if((millisSinceLastHeartbeat > (60 * 1000)) && (reconnectorThread == null || !reconnectorThread.isAlive())) {
                long seconds = millisSinceLastHeartbeat / 1000;
                logger.warning("try reconnect because license manager is not connected for more than " + seconds + " seconds");
                reconnectorThread = new LicenseReconnector(this);
                reconnectorThread.start();
            }
        }
        else if(error.getCode() == LMErrors.CONN_NOT_ACTIVE.getCode()) {
            licensed = false;
        }
    }
    
    public static void publishEvent (EventType eventType, EventAction action, String message, ErrorContext errorContext) {
		EventClient eventClient=((EventService)ServiceRegistry.getServiceInstance("EventEngine", EventService.class)).getEventClient();
		eventClient.publishEventEnforced(new SystemEvent(eventType, EventSource.SECURITY, action, message, null, errorContext));
    }
    
    public void stopReconnector() {
        // Does nothing when no reconnector has been started.
        if (reconnectorThread!=null) reconnectorThread.shutdown();
    }
}
