/*
 * Holds the outcome of one synchronous call: the response data, the signal type, which stays
 * TIMEOUT until a response or a stop sets it, and a flag that tells a late waiter the notification
 * already happened.
 */
package emds.epi.impl.adapter.comon;

import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;

public class SignalContainer {
	private VariableContainer data = null;
	private ProcessSignal processSignal = ProcessSignal.TIMEOUT;
	private boolean notified = false;


	public VariableContainer getData() {
		return data;
	}

	public void setData(VariableContainer data) {
		this.data = data;
	}
	public ProcessSignal getProcessSignal() {
		return processSignal;
	}
	public void setSignalType(ProcessSignal processSignal) {
		this.processSignal = processSignal;
	}
	public boolean isNotified() {
		return notified;
	}
	public void setNotified() {	
		this.notified = true;
	}
	
}
