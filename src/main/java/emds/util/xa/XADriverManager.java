/*
 * Loads factories by class name: an XADataSourceFactory from a given name, a JMSConnectionFactory
 * from the settings' driver class. Each class is loaded with this class's class loader and created
 * through its no-argument constructor; any failure, including a class of the wrong type, becomes a
 * ConfigurationException.
 */
package emds.util.xa;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.LocalizedStringRepository;

public class XADriverManager {
	public static XADataSourceFactory getFactory(String factoryClass) throws ConfigurationException {
		try {
			Class<?> xaDataSourceClass = XADriverManager.class.getClassLoader().loadClass(factoryClass);
			return (XADataSourceFactory) xaDataSourceClass.newInstance();
		}
		catch(Exception e) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_load_xadatasourcefactory"), e); //$NON-NLS-1$
		}
	}
	
	public static JMSConnectionFactory getJMSFactory(JMSConnectionSettings settings) throws ConfigurationException {
		try {
			Class<?> xaDataSourceClass = XADriverManager.class.getClassLoader().loadClass(settings.getDriverClass());
			return (JMSConnectionFactory) xaDataSourceClass.newInstance();
		}
		catch(Exception e) {
			// JMS factory failures reuse the message key of data source factory failures.
			throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_load_xadatasourcefactory"), e); //$NON-NLS-1$
		}
	}

}
