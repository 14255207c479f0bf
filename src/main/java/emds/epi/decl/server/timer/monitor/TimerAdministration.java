package emds.epi.decl.server.timer.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarEntry;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.decl.server.timer.monitor.data.TimingData;
import emds.epi.decl.server.timer.monitor.data.TimingInfo;
import emds.webservice.factory.ExportServiceMethod;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface TimerAdministration:
 * The interface exposes functionality of the timerservice to the client
 */
public interface TimerAdministration extends Service
{

	/**
	 * Retrieve a list of all timerobjects in the scenario
	 * @return a list of all timerobjects in the scenario
	 * @throws EpiBaseException may be thrown
	 */
	@ExportServiceMethod(parameterNames = "scenarioId")
    public List<TimingInfo> getTimings(ScenarioIdentifier scenarioId) throws EpiBaseException;
	
	/**
	 * Retrieve data for a given timerobject
	 * @param scenarioId the of the scenario
	 * @param identifier identifier of the timerobject
	 * @return the timing object as TimingInfo
	 * @throws EpiBaseException may be thrown
	 */
	@ExportServiceMethod(parameterNames = "scenarioId,identifier")
    public TimingInfo getTiming(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException;
    
	/**
	 * Get typed details for a timerobject
	 * @param scenarioId the scenario id
	 * @param identifier identifier of the details to be retrieved
	 * @return typed details for the timerobject
	 * @throws EpiBaseException may be thrown
	 */
	@ExportServiceMethod(parameterNames = "scenarioId,identifier")
    public TimingData getDetailData(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException;
	
	/**
	 * Update timer data for a single timer object
	 * @param scenarioId the id of the scenario
	 * @param identifier identifier of the timer to be updated
	 * @param timingData new timer data
	 * @throws EpiBaseException may be thrown
	 */
	@ExportServiceMethod(parameterNames = "scenarioId,identifier,timingData")
    public void updateTimingData(ScenarioIdentifier scenarioId, String identifier, TimingData timingData) throws EpiBaseException;
    
	/**
	 * Pause a single timer
	 * @param scenarioId the id of the scenario
	 * @param identifier identifier of the timer to be paused
	 * @throws EpiBaseException may be thrown
	 */
	@ExportServiceMethod(parameterNames = "scenarioId,identifier")
    public void pauseTiming(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException;
	
	/**
	 * Resume a single timer
	 * @param scenarioId the id of the scenario
	 * @param identifier identifier of the timer to be resumed
	 * @throws EpiBaseException may be thrown
	 */
	@ExportServiceMethod(parameterNames = "scenarioId,identifier")
    public void resumeTiming(ScenarioIdentifier scenarioId, String identifier) throws EpiBaseException;
    
    /**
     * Retrieve a list of all available Business-Calendars
     * @return a list of all available Business-Calendars
     * @throws EpiBaseException may be thrown
     */
    @ExportServiceMethod(parameterNames = "")
    public List<CalendarInfo> getBusinessCalendars() throws EpiBaseException;
    
    /**
     * Get the business calendar object for the given Id
     * @param calendarIdentifier the id of the calendar to be returned as BusinessCalendar 
     * @return the business calendar object for the given Id
     * @throws EpiBaseException may be thrown
     */
    @ExportServiceMethod(parameterNames = "calendarIdentifier")
    public BusinessCalendar getBusinessCalendar(String calendarIdentifier) throws EpiBaseException;
    
    /**
     * Save the given calendar
     * @param calendar the calendar to be saved
     * @return the identifier of the saved calendar
     * @throws EpiBaseException may be thrown
     */
    @ExportServiceMethod(parameterNames = "calendar")
    public String saveBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException;
    
    /**
     * Delete the given calendar
     * @param calendar the calendar to be deleted
     * @throws EpiBaseException may be thrown
     */
    @ExportServiceMethod(parameterNames = "calendarIdentifier")
    public void deleteBusinessCalendar(BusinessCalendar calendar) throws EpiBaseException;

    /**
     * Calculate the calendar entries for the year of the given date
     * 
     * @param calendar current shown calendar
     * @param date Date from that year
     * @return the calendar entries of the year
     */
    @ExportServiceMethod(parameterNames = "calendar,date")
    public Map<Integer, List<CalendarEntry>> getEntriesForYear(BusinessCalendar calendar, Date date);

    /**
     * Calculate the calendar entries for each day in the month of the given date
     * 
     * @param calendar current shown calendar
     * @param date Date from that month
     * @return Dateplan of each date 
     */
    @ExportServiceMethod(parameterNames = "calendar,date")
    public Map<Date, List<CalendarEntry>> getEntriesForMonth(BusinessCalendar calendar, Date date);
    
    /**
     * Calculate the calendar entries for the given day
     * 
     * @param calendar current shown calendar
     * @param date the day
     * @return the calendar entries of the day
     */
    @ExportServiceMethod(parameterNames = "calendar,date")
    public List<CalendarEntry> getEntriesForDay(BusinessCalendar calendar, Date date);
   

    /**
     * The service name and the role names are plain string values. Any code matching them compares
     * the values, not the constant names, so changing a value here changes every match. The
     * constant names and values also differ, for example ROLE_VIEW_TIMER is "TimerView".
     */
    public static final String NAME = "TimerAdministration";
    /**
     * Calendar administration role
     */
    public static final String ROLE_BUSINESS_CALENDAR = "BusinessCalendar";
    /**
     * List role
     */
    public static final String ROLE_VIEW_TIMER =    "TimerView";
    /**
     * Update role
     */
    public static final String ROLE_UPDATE_TIMER = "TimerUpdate";
    /**
     * Role to pause/resume
     */
    public static final String ROLE_PAUSE_TIMER =    "TimerPause";
    
}
