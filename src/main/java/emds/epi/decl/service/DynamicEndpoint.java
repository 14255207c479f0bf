package emds.epi.decl.service;

import java.io.Serializable;

/**
 * Superclass for endpoints that are created dynamically at runtime.
 */
public class DynamicEndpoint implements Serializable {
	/**
	 * Subclasses must stay serializable, since this type implements Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
