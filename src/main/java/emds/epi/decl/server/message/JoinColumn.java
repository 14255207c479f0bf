/*
 * Serializable holder of a single column name, fixed at construction; no setter exists.
 */
package emds.epi.decl.server.message;

import java.io.Serializable;

public class JoinColumn implements Serializable {

	public JoinColumn(String column) {
		super();
		this.column = column;
	}

	public String getColumn() {
		return column;
	}

	private static final long serialVersionUID = 1L;

	private String column;
	
}
