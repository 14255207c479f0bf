package emds.epi.decl.server.deployment;

/**
 * Contain the information about a job.
 * If the job is persistent, the information stored into this object
 * can be used to recreate the job.
 *
 * 
 */
public class JobDetail  {
	
	/** the assigned scenario */
	private String scenario;
	/** the processModell to use for this job */
	private String processModell;
	/** the identifier for the snapshot */
	private long snapshot;
	/** free column 1 */
	private String extCol1;
	/** free column 2 */
	private String extCol2;
	/** the targetNode were this job should be executed */
	private String targetNode;

	/**
	 * Default constructor
	 * @param scenario the scenario
	 * @param processModell the processModell
	 * @param snapshot the snapshot
	 * @param extCol1 the initial value for extCol1
	 * @param extCol2 the initial value for extCol2
	 * @param targetNode the target node
	 */
	public JobDetail(String scenario, String processModell, long snapshot, String extCol1, String extCol2, String targetNode )  {
		// Values are stored exactly as passed, nulls included. There are no setters, so a
		// JobDetail never changes after construction.
		this.scenario = scenario;
		this.processModell = processModell;
		this.snapshot = snapshot;
		this.extCol1 = extCol1;
		this.extCol2 = extCol2;
		this.targetNode = targetNode;
	}

	public String getScenario() {
		return this.scenario;
	}

	public String getProcessModell() {
		return this.processModell;
	}

	/**
	 * The snapshot is a primitive and always has a value; no "unset" marker is defined here.
	 */
	public long getSnapshot() {
		return snapshot;
	}

	public String getExtCol1() {
		return extCol1;
	}

	public String getExtCol2() {
		return extCol2;
	}
	
	public String getTargetNode() {
		return targetNode;
	}

}
