package emds.epi.decl.server.communicationengine;

/**
 * A channel instance that wraps an inner {@link ChannelInstance}
 * 
 */
public interface DecoratedChannelInstance {
	/**
	 * Gives access to the ChannelInstance wrapped by this decorator.
	 */
	public  ChannelInstance getInnerChannelInsatnce();

}
