package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads properties from configuration elements or property files.
 */
public class PropertyReader
{
	public final static String ELEM_PROPERTY = "parameter";
	public final static String ATTRIBUTE_NAME = "name";
	public final static String ATTRIBUTE_VALUE = "value";
	
	/**
	 * Adds the name/value pairs of all parameter child elements to the given properties.
	 * @param element
	 * @param props
	 */
	public static void readProperties(ConfigurationElement element,Properties props) throws ConfigurationException{
		// Each parameter child adds one entry. A later child with the same name overwrites an
		// earlier one, and entries already in props stay unless overwritten.
		for (ConfigurationElement par : element.getChildElements(ELEM_PROPERTY)) {
			props.put(par.getAttribute(ATTRIBUTE_NAME),par.getAttribute(ATTRIBUTE_VALUE));
		}
	}

	/**
	 * 
	 * @param element
	 */
	public static Properties readProperties(ConfigurationElement element) throws ConfigurationException{
		Properties props = new Properties();
		readProperties(element,props);
		return props;
	}

	/**
	 * 
	 * @param filepath
	 */
	public static Properties readProperties(String filepath) throws IOException{
		Properties props = new Properties();
		// try-with-resources closes the stream even when load fails. A missing or unreadable file
		// reaches the caller as IOException.
		try (FileInputStream in = new FileInputStream(filepath)) {
			props.load(in);
		}
		return props;
	}
}
