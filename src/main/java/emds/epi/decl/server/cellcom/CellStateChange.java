/*
 * Holds a previous and a current integer cell state for CellStateListener callbacks;
 * hasStateChanged is true only when the two values differ.
 */
package emds.epi.decl.server.cellcom;

public class CellStateChange {
	int previousState;
	int currentState;
	
	public CellStateChange(int previousState, int currentState) {
		super();
		this.previousState = previousState;
		this.currentState = currentState;
	}

	public int getPreviousState() {
		return(previousState);
	}

	public int getCurrentState() {
		return(currentState);
	}
	
	public boolean hasStateChanged() {
		return(previousState!=currentState);
	}
}
