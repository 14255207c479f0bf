/*
 * Adds nothing to TransientClusterCommand; subclasses inherit its defaults unchanged.
 */
package emds.epi.decl.server.cluster;

import java.io.Serializable;

public abstract class BaseCommand<T extends Serializable> extends TransientClusterCommand<T> {
	
}
