/*
 * A task of type JAVA whose settings are held in a JavaConfiguration. It reports support for
 * message strategies and refuses global transactions.
 */
package emds.epi.decl.modell.process;

public class JavaTask extends Task {

	private JavaConfiguration configuration;

	public JavaTask(int id, String displayText) {
		super(id, displayText);
	}

	public JavaTask clone() {
		JavaTask newTask = (JavaTask) super.clone();
		// The configuration is cloned so that changing the copy's handler class leaves this task
		// unchanged; a null configuration stays null in the copy.
		if (configuration != null)
			newTask.configuration = configuration.clone();
		return newTask;
	}

	public boolean supportsMessageStrategy() {
		return true;
	}

	public JavaConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(JavaConfiguration javaConfiguration) {
		configuration = javaConfiguration;
	}

	public Task.TaskType getTaskType() {
		return Task.TaskType.JAVA;
	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean canHandleGlobalTransaction() {
		return false;
	}

	
}
