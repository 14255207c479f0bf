/*
 * Holds no instance state, and can be serialized and cloned, with clone returning its own type.
 */
package emds.epi.decl.server.timer;

import java.io.Serializable;

public class TimingConstraint implements Cloneable, Serializable 
{
	private static final long serialVersionUID = 1L;

	@Override
	public TimingConstraint clone() throws CloneNotSupportedException
	{
	      // The cast holds because Object.clone keeps the runtime class, subclasses included.
	      return (TimingConstraint) super.clone();
	}
}
