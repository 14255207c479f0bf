package emds.epi.decl.server.queuing;

/**
 * Holds the default discriminator object of the queue.
 */
public class Discriminator {
	/**
	 * new String makes a distinct instance, so == matches only this constant.
	 */
	public static final Object DEFAULT_DISCRIMINATORx = new String("DEFAULT_DISCRIMINATOR");
}
