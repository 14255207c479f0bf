/*
 * Holds retry settings for a file lock method with a fixed id, and reads the method's other
 * attributes from the descriptor that the shared model registers under that id. The setters clamp
 * values into range. The public validate reports out-of-range values as a semicolon-separated
 * message, or null when there are none.
 */
package emds.epi.impl.adapter.file.lock;

import emds.epi.decl.modell.FileLockMethodDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LogHelper;

public class LockMethodConfig implements Cloneable {

	/**
	 * Defaults are three attempts, 200 ms apart.
	 */
	private int lockTryCount = 3;
	private int waitMillis = 200;

	public LockMethodConfig() {
		super();
	}

	@Override
	public LockMethodConfig clone() {
		try {
			// Object.clone copies both int fields, so the copy shares no state with this config.
			return (LockMethodConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			LogHelper.logError("Failed to clone lock method config", e );
			return null;
		}
	}

	public String getLockMethodId() {
		return "lockFile";
	}

	private FileLockMethodDescriptor getDescriptor() {
		OrchestraModel model = OrchestraModelImpl.getInstance();
		return model.lookupFileLockMethod(getLockMethodId());
	}

	public int getLockTryCount() {
		return lockTryCount;
	}

	public void setLockTryCount(int lockTryCount) {
		// Values below 1 become 1; for example 0 or -5 store 1.
		this.lockTryCount = lockTryCount < 1 ? 1 : lockTryCount;
	}

	public int getWaitMillis() {
		return waitMillis;
	}

	public void setWaitMillis(int waitMillis) {
		// Values below 10 become 10; for example 5 stores 10.
		this.waitMillis = waitMillis < 10 ? 10 : waitMillis;
	}

	public final String validate() {
		StringBuilder errorBuffer = new StringBuilder();
		validate(errorBuffer);
		if (errorBuffer.length() == 0)
			return null;
		return errorBuffer.toString();
	}

	/**
	 * Subclasses may override this to append their own messages, and the public validate collects
	 * them.
	 */
	protected void validate(StringBuilder errorBuffer) {
		validate(errorBuffer, lockTryCount, waitMillis);
	}

	/**
	 * The wait time is checked only when more than one attempt is made. For example, count 1 with
	 * wait 0 passes, while count 2 with wait 0 gives "invalid lock time span". Each message is
	 * preceded by "; " when the buffer already holds text.
	 */
	final static void validate(StringBuilder errorBuffer, int lockTryCount, int waitMillis ) {
		if (lockTryCount < 1) {
			if (errorBuffer.length() > 0) {
				errorBuffer.append("; ");
			}
			errorBuffer.append("invalid lock try count");
		}
		if (lockTryCount > 1 && waitMillis < 1) {
			if (errorBuffer.length() > 0) {
				errorBuffer.append("; ");
			}
			errorBuffer.append("invalid lock time span");
		}
	}

	public boolean locksDirectory() {
		return getDescriptor().locksDirectory();
	}

	public String getDisplayName() {
		OrchestraModel model = OrchestraModelImpl.getInstance();
		FileLockMethodDescriptor lockMethod = model.lookupFileLockMethod(getLockMethodId());
		return lockMethod.getDisplayName();
	}

	@Override
	public String toString() {
		return "Configuration for lock method [" + getDisplayName() + ']';
	}

}
