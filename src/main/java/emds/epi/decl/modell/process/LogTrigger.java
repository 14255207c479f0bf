package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementierung des ereignisger√ºsteuerten Intermediate Event Aufruf eines KTE im Ablauf.
 */
public class LogTrigger extends Trigger
{
	private List<Parameter> parameters;
	private boolean processLog, eventLog, orchestraLog, scenarioLog;
	private String logLevel;
	private String logFormat;
	private boolean sysLog;
	private List<String> sysLogTargets = new ArrayList<String>();
	private boolean enqueueSysLog;
	

	@Override
	public LogTrigger clone()
	{
		// super.clone() copies fields shallowly, so parameters gets its own copy here and edits to
		// the clone's list leave the original untouched.
		LogTrigger cloned = (LogTrigger)super.clone();
		if(parameters != null)
			cloned.parameters = TypeHelper.cloneParameterList(parameters);
		return cloned;
	}
	
	/**
	 * This trigger adds no reference elements.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList)
	{
	}

	/**
	 * @return the logLevel
	 */
	public String getLogLevel()
	{
		return logLevel;
	}

	/**
	 * @param logLevel the logLevel to set
	 */
	public void setLogLevel(String logLevel)
	{
		this.logLevel = logLevel;
	}


	public static final String LOG_MESSAGE = "MESSAGE";
	public static final String LOG_PARAM_PID = "PROCESS";
	public static final String LOG_PARAM_TOK = "TOKEN";
	/**
	 * Same key as LOG_MESSAGE, so the MESSAGE input created in getProperties and the $(MESSAGE)
	 * placeholder share one name.
	 */
	public static final String LOG_PARAM_TXT = "MESSAGE";
	public static final String LOG_PARAM_NAME = "NAME";
	public static final String LOG_PROCESS_NAME = "PROCESS_MODEL";
	/**
	 * Expands to "$(PROCESS_MODEL)$(NAME)[$(PROCESS)/$(TOKEN)] $(MESSAGE)".
	 */
	public static final String LOG_DEFAULT_FORMAT = "$("+LOG_PROCESS_NAME+")$(" + LOG_PARAM_NAME+ ")[$(" + 
	    LOG_PARAM_PID + ")/$(" + LOG_PARAM_TOK + ")] $(" + LOG_PARAM_TXT + ")";
	

	
	@Override
	public List<Parameter> getProperties(ProcessScenario processScenario, Activity pinnedActivity)
	{
		// Created lazily on first call with one MESSAGE string input. Once present, including a
		// list passed to setParameters, the stored list itself is returned, so callers share it.
		if(parameters==null)
		{
			parameters=new ArrayList<Parameter>(2);
			parameters.add(new Parameter(LOG_MESSAGE, PropertyTypes.STRING, Parameter.UsagePattern.INPUT));
		}
		return parameters;
	}

	@Override
	public boolean isThrowingEvent()
	{
		return true;
	}
	
	@Override
	public List<Assignment> getDefaultAssignment(boolean wantInput)
	{
		// Always empty, whatever wantInput is.
		return new ArrayList<Assignment>();
	}

	/**
	 * @return the parameters
	 */
	public List<Parameter> getParameters()
	{
		return parameters;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(List<Parameter> parameters)
	{
		this.parameters = parameters;
	}

	public boolean isThrowing()
	{
		return true;
	}

	@Override
	public boolean canBePinned()
	{
		// A log trigger can never be pinned to an activity.
		return false;
	}

	public static final String ROLE_NAME = LogTrigger.class.getSimpleName();

	@Override
	public String getRoleName()
	{
		return ROLE_NAME;
	}

	/**
	 * @return the processLog
	 */
	public boolean isProcessLog()
	{
		return processLog;
	}

	/**
	 * @param processLog the processLog to set
	 */
	public void setProcessLog(boolean processLog)
	{
		this.processLog = processLog;
	}

	/**
	 * @return the eventLog
	 */
	public boolean isEventLog()
	{
		return eventLog;
	}

	/**
	 * @param eventLog the eventLog to set
	 */
	public void setEventLog(boolean eventLog)
	{
		this.eventLog = eventLog;
	}

	/**
	 * @return the orchestraLog
	 */
	public boolean isOrchestraLog()
	{
		return orchestraLog;
	}

	/**
	 * @param orchestraLog the orchestraLog to set
	 */
	public void setOrchestraLog(boolean orchestraLog)
	{
		this.orchestraLog = orchestraLog;
	}

	/**
	 * @return the scenarioLog
	 */
	public boolean isScenarioLog()
	{
		return scenarioLog;
	}

	/**
	 * @param scenarioLog the scenarioLog to set
	 */
	public void setScenarioLog(boolean scenarioLog)
	{
		this.scenarioLog = scenarioLog;
	}

	/**
	 * @return the logFormat
	 */
	public String getLogFormat()
	{
		return logFormat;
	}

	/**
	 * @param logFormat the logFormat to set
	 */
	public void setLogFormat(String logFormat)
	{
		this.logFormat = logFormat;
	}

	/**
	 * @return the sysLog
	 */
	public boolean isSysLog()
	{
		return sysLog;
	}

	/**
	 * @param sysLog the sysLog to set
	 */
	public void setSysLog(boolean sysLog)
	{
		this.sysLog = sysLog;
	}

	/**
	 * @return the sysLogTargets
	 */
	public List<String> getSysLogTargets()
	{
		return sysLogTargets;
	}

	/**
	 * @param sysLogTargets the sysLogTargets to set
	 */
	public void setSysLogTargets(List<String> sysLogTargets)
	{
		this.sysLogTargets = sysLogTargets;
	}

	/**
	 * @return the enqueueSysLog
	 */
	public boolean isEnqueueSysLog()
	{
		return enqueueSysLog;
	}

	/**
	 * @param enqueueSysLog the enqueueSysLog to set
	 */
	public void setEnqueueSysLog(boolean enqueueSysLog)
	{
		this.enqueueSysLog = enqueueSysLog;
	}
}
