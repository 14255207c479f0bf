/*
 * Serializable bean holding an external element name, a group, a type and a throwing flag;
 * instances are filled either through the four-argument constructor or through the no-argument
 * constructor followed by the setters.
 */
package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

public class BusinessEventEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	private String externalElement;
	private String group;
	private String type;
	/**
	 * Read through isThrowing() and written through setThrowing(), following the bean naming for
	 * boolean properties.
	 */
	private boolean isThrowing;

	/**
	 * Leaves all three strings null and the flag false until the setters are called.
	 */
	public BusinessEventEntry() {

	}

	public BusinessEventEntry(String externalElement, String group, String type, boolean isThrowing) {
		this.externalElement = externalElement;
		this.group = group;
		this.type = type;
		this.isThrowing = isThrowing;
	}

	public String getExternalElement() {
		return externalElement;
	}

	public void setExternalElement(String externalElement) {
		this.externalElement = externalElement;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isThrowing() {
		return isThrowing;
	}

	public void setThrowing(boolean isThrowing) {
		this.isThrowing = isThrowing;
	}

}
