package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.WebPlugin;
import emds.epi.decl.util.Description;

import java.util.List;
import java.util.Map;

/**
 * The Interface RuntimePluginService.<br>
 */
public interface RuntimePluginService extends Service {

	/** The name of the service. */
	public static final String NAME = "RuntimePluginService";

	/**
	 * Return a list of plulgins of all registered pluins.<br>
	 * Plugins are added one per server, there is no versioning
	 * or anything similar.<br>
	 * 
	 * @return the list of plugins available. May be an empty list.
	 */
	public List<WebPlugin> getWebPlugins();

	/**
	 * Returns the registered plugins, ordered by a group/type name.<br>
	 * This allows ordering of plugins within an architecture or their basic type.<br>
	 * 
	 * @return a map of group names and a list of plugins with the same group
	 */
	public Map<String, List<WebPlugin>> getWebPluginsByGroup();

	/**
	 * Add a plugin instance to the current server.
	 * 
	 * @param plugin The web plugin definition
	 * @return true: if registration was successful, 
	 */
	public boolean registerWebPlugin(WebPlugin plugin);


	/**
	 * Add a SOAP service for the current server.
	 * 
	 * @param serviceInterface
	 * @param serviceImpl
	 * @param path
	 * @param maxActiveInstances
	 * @throws EpiBaseException
	 */
	public void registerSOAPPlugin(Class<?> serviceInterface, Object serviceImpl, String path, int maxActiveInstances)
			throws EpiBaseException;
	

	/**
	 * Register generic description objects for a plugout.
	 * @param elementName the plugin type
	 * @param rootDescription RootDescription as XML
	 */
	public void registerDescription(String elementName, Description rootDescription);
	
	
	/**
	 * Register generic description objects for a plugout.
	 * A plugin subtype or a path extension identifies the plugin.
	 * @param plugSubType plugin subtype 
	 * @param desciptions RootDescription as XML
	 */
	public void attachDescriptions(String plugSubType, Map<String, String> desciptions);
}
