package emds.epi.decl.server.processengine;

public class ProcessState
{
	String scenarioID;
	String processIdentifier;
	int state;
	int deleted;
	int unlockPending;

	/**
	 * Creates an "empty" process state, just containing the decl.server.process identifier.
	 */
	public ProcessState(String processIdentifier)
	{
		this.processIdentifier = processIdentifier;
	}
	
	public ProcessState(String scenarioID, String processIdentifier, int state, int deleted, int unlockPending)
	{
		this.scenarioID = scenarioID;
		this.processIdentifier = processIdentifier;
		this.state = state;
		this.deleted = deleted;
		this.unlockPending = unlockPending;
	}

	/**
	 * Returns true if the state was created as an "incomplete" state
	 * by only providing a processID but no corresponding scenario ID.
	 */
	public boolean isIncomplete()
	{
		// Only the scenario ID is checked. The one-argument constructor leaves state, deleted and
		// unlockPending at 0, and a state of 0 equals STATE_RUNNING, so check this first.
		return (scenarioID == null);
	}
	
	public String getScenarioID()
	{
		return scenarioID;
	}
	
	public String getProcessIdentifier()
	{
		return processIdentifier;
	}
	
	public int getState()
	{
		return state;
	}
	
	public int getDeleted()
	{
		return deleted;
	}
	
	public int getUnlockPending()
	{
		return unlockPending;
	}
}
