package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.ConfigurationException;

/**
 * The Class ConfigurationUtil.
 *
 */
public class ConfigurationUtil {

	/**
	 * Extract a parameter value from the XML element.<br>
	 * It the parameter is not found, the default value is returned.
	 * 
	 * @param elemParent
	 * @param parameter
	 * @param defaultValue
	 * @return the parameter value. never null
	 * 
	 * @throws ConfigurationException
	 */
	public static String getParameterValue(ConfigurationElement elemParent, String parameter, String defaultValue)
			throws ConfigurationException {
		// Only the first parameter element with a matching name counts. A missing or empty value
		// attribute returns the default and stops the search.
		for (ConfigurationElement param : elemParent.getChildElements("parameter")) {
			if (param.hasAttribute("name") && param.getAttribute("name").equals(parameter)) {
				String value = param.getAttribute("value");
				if (value == null || value.length() == 0) {
					return defaultValue;
				}
				return value;
			}
		}
		return defaultValue;
	}

}
