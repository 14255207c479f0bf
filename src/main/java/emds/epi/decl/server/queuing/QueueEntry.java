package emds.epi.decl.server.queuing;

/**
 * an element of the queue
 */
public class QueueEntry {
	/**
	 * Pairs a work item with an int state code. This class gives the codes no meaning.
	 */
	private WorkItem item;
	private int state;
	
	/**
	 * @param item
	 * @param state
	 */
	public QueueEntry(WorkItem item, int state) {
		this.item = item;
		this.state = state;
	}

	/**
	 * @return
	 */
	public WorkItem getItem() {
		return item;
	}

	/**
	 * @return
	 */
	public int getState() {
		return state;
	}
}
