/*
 * Holds the handler class name for a Java task. clone makes a shallow copy, which is enough
 * because the only field is an immutable String.
 */
package emds.epi.decl.modell.process;

public class JavaConfiguration implements Cloneable {

	String handlerClass;

	public JavaConfiguration(String handlerClass) {
		this.handlerClass = handlerClass;
	}

	/**
	 * Standard Java clone method. Performs shallow copy only
	 */
	@Override
	public JavaConfiguration clone() {
		JavaConfiguration cloned;
		try {
			cloned = (JavaConfiguration) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so Object.clone never throws here and this null is
			// never returned.
			return null;
		}
		return cloned;
	}

	public JavaConfiguration() {
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public void setHandlerClass(String handlerClass) {
		this.handlerClass = handlerClass;
	}
}
