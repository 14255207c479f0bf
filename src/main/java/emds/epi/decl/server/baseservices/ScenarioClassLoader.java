package emds.epi.decl.server.baseservices;

/**
 * A ScenarioClassLoader is a class loader bound to a single installation scenario.<br>
 * This is required, that installation scenario elements reference <strong>only</strong>
 * such elements that are installed from the deployer.<br>
 * The lookup is following the class loader tree parent scheme:
 * <ol>
 * <li>The requested class is first and foremost loaded from an installation component
 * <li>The loader details are passed to the parent
 * <ul>
 * <li>scenario specific jar files (only for current scenario!)
 * <li>scenario specific resource files (only for current scenario!)
 * <li>tomcat lib/ext components
 * </ul>
 * <li>the java lib/ext components are available by loading the system loader
 * </ol>
 * This setup allows:
 * <ul>
 * <li>the developer to reference additional jar files for the current scenario (and not more)
 * <li>the usage of any orchestra module or java lib/ext artifact (including static libs)
 * </ul>
 * One important property of this setup is the inability to access an arbitrary
 * class loader on the server. The server returns class loader instances once and never twice.<br>
 * A resource cannot be loaded from the current class loader as long as it is <strong>not</strong>
 * referenced from an installation scenario (the same scenario) as you are currently using.
 */
public interface ScenarioClassLoader {

	/**
	 * Return scenario info for the local ScenarioClassLoader.
	 * <strong>May be null, if the class loader is valid for <em>all</em> scenarios.</strong>
	 * 
	 * @return the scenario info
	 */
	public String inferScenarioIdentifier();
}
