package emds.epi.decl.server.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;

import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Factory for coordinator interface. The coordinator interface 
 * is used for scheduling recurring or single jobs.
 */
public interface TimerFactory extends Service {
	/**
	 * Service´s name
	 */
	public static final String NAME = "TimerService";
	
	/**
	 * Notification types for onCalendarStateChanged. CALENDAR_DELETED only resets the local
	 * calendar information and does not pass the change on along the notification chain. Other
	 * values than these two are not described for that method.
	 */
	public static final int CALENDAR_DELETED = 0;

	/**
	 * CALENDAR_CHANGED tells the local factory that a business calendar was changed remotely. The
	 * persisted calendar is read or written in that case, which can throw an EpiBaseException.
	 */
	public static final int CALENDAR_CHANGED = 1;

	/**
	 * Returns the transient time for error requests in milliseconds.
	 * 
	 * @return Time to wait in case of a temporary error on the timer engine side,
	 *   until a retry is possible.
	 */
	int getErrorSleepTime();
	
	/**
	 * This method returns the error retry count of the requesting thread.
	 * @return error retry count
	 */
	int getErrorRetryCount();
	
	/**
	 * Returns the timer service for the quality of service. If no QOS is 
	 * given the System is returned as default. If an invalid QOS is given,
	 * the system default is returned.
	 * 
	 * @param qos The not <code>null</code> QOS to act with.
	 * @return A not <code>null</code> timer service.
	 */
	TimerService lookupService(QualityOfService qos);
	
	/**
	 * Starts all persisted timers. All timers are only started if the lock for
	 * synchronization is obtained.
	 * 
	 * @throws EpiBaseException In case a error happened with the timer
	 */
	void startup() throws EpiBaseException;
	
	/**
	 * Closes all created threads. All timers are only stopped if the lock for
	 * synchronization is obtained. This method blocks until the timers are no ones stopped.
	 * 
	 * @throws EpiBaseException In case a error happened with the timer.
	 */
	void shutdown() throws EpiBaseException;

	/**
	 * Registers a persisted timer to the coordinator service.
	 * 
	 * @param desc Descriptor of the request which is called by the timer.
	 * @param timing The timer to register.
	 * @throws EpiBaseException An operation
	 *   like read or write from / to the store can happen. In case of an
	 *   error a appropriate exception is thrown.
	 */
	void registerTiming(TimingDesc desc, Timing timing) throws EpiBaseException; 
	
	/**
	 * Removes the registration for a timer for the given qualified name
	 * 
	 * @param name qualified name of a timer
	 * @throws EpiBaseException In case a error happened with the timer service.
	 */
	void removeTiming(QName name) throws EpiBaseException;

	/**
	 * Updates an existing timer with a new timer configuration.
	 * 
	 * @param name qualified name of a timer
	 * @param timing updated timer configuration
	 * @param active whether the timer is active
	 * @throws EpiBaseException In case a error happened with the timer service.
	 */
	void updateTiming(QName name, Timing timing, boolean active) throws EpiBaseException;

	/**
	 * Gets a list of all registered timers for a scenario
	 * 
	 * @param scenario scenario
	 * @return list of registered timers
	 */
	List<TimingDesc> getRegisteredTimings(String scenario)
		throws EpiBaseException;
	
	/**
	 * Gets a registered timer 
	 * 
	 * @param scenario scenario
	 * @param name local name of the timer (without scenario name prefix)
	 * @return registered job
	 */
	TimingDesc getRegisteredTiming(String scenario, String name)
		throws EpiBaseException;
	
	/**
	 * Gets a valid timer from the persistent store.
	 * 
	 * @param name qualified name of a timer
	 * @return registered timer and <code>null</code> if not found
	 * @throws EpiBaseException In case a error happened with the timer service.
	 */
	Timing getTiming(QName name)
		throws EpiBaseException;

	/**
	 * Resumes a timer so that it continues to execute it´s association.
	 * 
	 * @param name qualified name of a timer
	 * @throws EpiBaseException In case a error happened with the timer service.
	 */
	void resumeTiming(QName name)
		throws EpiBaseException;
	
	/**
	 * Pauses a timer so that it it doesn´t executes it´s association.
	 * 
	 * @param name qualified name of a timer
	 * @throws EpiBaseException In case a error happened with the timer service.
	 */
	void pauseTiming(QName name)
		throws EpiBaseException;

	/**
	 * Returns true if the timer is paused and doesn´t execute incoming jobs.
	 * @param name qualified name of a timer
	 * @throws EpiBaseException In case a error happened with the timer service.
	 */
	boolean isPaused(QName name)
		throws EpiBaseException;

	/**
	 * Execute all volatile timer, in case they should be processed.
	 * Volatile job which cron pattern match the current business dates 
	 * time must be executed.
	 *  
	 * @throws EpiBaseException
	 */
	void executeVolatileLocal() throws EpiBaseException;
	
	/**
	 * Gets all available business calendars.
	 * 
	 * @return list of all available calendars
	 */
	List<CalendarInfo> getBusinessCalendars() 
		throws EpiBaseException;
	
	/**
	 * Gets a specific business calendar.
	 * 
	 * @param name name of the wanted calendar
	 * @return BusinessCalendar - calendar object
	 */
	BusinessCalendar getBusinessCalendar(String name)
		throws EpiBaseException;
	
	/**
	 * Updates / creates a business calendar.
	 * 
	 * @param calendar - updated / created calendar
	 * @return eventually changed calendar name
	 */
	String saveBusinessCalendar(BusinessCalendar calendar) 
		throws EpiBaseException;
	
	/**
	 * Deletes a specific business calendar.
	 * 
	 * @param calendar - calendar to delete
	 */
	void deleteBusinessCalendar(BusinessCalendar calendar) 
		throws EpiBaseException;	

	/**
	 * Check from the cluster property: 'orchestra.<Mandant>.businessdatecalendar'
	 * this calendar is defined for this day
	 * 
	 * @param name The name of the calendar entry in this cluster node.
	 * @param date The date to check
	 * @return <code>true</code> if this calendar (not holiday calendar) is
	 *    configured for this date.
	 */
	boolean isDaySet(String name, Date date);

	/**
	 * Is calling by the TimerFactoryLocal if a remote change of a local business
	 * date calendar is done.
	 * 
	 * @param calendar Reference to the corresponding calendar.
	 * @param notificationType The notification type can be <code>CALENDAR_CHANGED</code> or
	 *    <code>CALENDAR_DELETED</code> possible. <code>CALENDAR_DELETED</code>
	 *    will only reset the local information without the notification chain.
	 * @throws EpiBaseException The persisted information can't be deleted / retrieved,
	 *    see exception.
	 */
	void onCalendarStateChanged(BusinessCalendar calendar, int notificationType) 
		throws EpiBaseException;

}
