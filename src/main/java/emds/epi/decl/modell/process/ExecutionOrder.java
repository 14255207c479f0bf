/*
 * An activity that refuses global transactions; its constructor hands the id and text to Activity.
 */
package emds.epi.decl.modell.process;

public class ExecutionOrder extends Activity {
	
	/** {@inheritDoc}
	 * 
	 * Always returns false.
	 */
	@Override
	public boolean canHandleGlobalTransaction() {
		return false;
	}

	public ExecutionOrder(int id, String displayText) {
		super(id, displayText);
	}
}
