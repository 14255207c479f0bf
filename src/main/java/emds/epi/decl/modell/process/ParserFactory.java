/*
 * Lazily created singleton that maps language names to ExpressionValidator instances listed in the
 * classpath resource config/language_parsers.xml. The private constructor reads that file with a
 * StAX reader, loads each named validator class and creates it with its no-argument constructor.
 * getValidator looks a language up by name and throws ConfigurationException when it is unknown,
 * and getLanguages lists the loaded names. A failing class is logged and skipped, while an I/O or
 * XML error stops reading and keeps what was registered so far.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Factory Singleton Class to build expression validators for the requested language
 */
public class ParserFactory
{
	/**
	 * These are the same strings as the constants in ParserFactoryConstants.
	 */
	public static final String XPATH = "XPath";
	public static final String JAVA = "Java";

	private static Logger logger=Logger.getLogger("emds.epi");

	final String languageParsersFilename="language_parsers.xml";

	private Map<String, ExpressionValidator> validators = new HashMap<String, ExpressionValidator>();
	
	private ParserFactory()
	{
		loadParserClasses();
	}
	
	private static ParserFactory instance=null;
	
	/**
	 * Returns the singleton instance, creating it on first use.
	 * @return the factory instance
	 */
	public static ParserFactory getInstance()
	{
		// The instance is created on the first call and then reused, so the configuration file is
		// read only once for it.
		if(instance==null)
			instance=new ParserFactory();
		
		return instance;
	}
	
	/**
	 * Returns an array of the supported languages
	 * @return array with names of supported languages
	 */
	public String[] getLanguages()
	{
		// The order follows HashMap key iteration, not the order of entries in the file.
		String[] result=new String[validators.size()];
		
		int index=0;
		for(String key:validators.keySet())
		{
			result[index++]=key;
		}
		
		return result;
	}
	
	/**
	 * Returns an expression parser dependent on the given language type
	 * @param language Token String describing the parser type
	 * @return Parser object
	 */
	public ExpressionValidator getValidator(String language) throws ConfigurationException
	{
		ExpressionValidator result = validators.get(language);

		// An unregistered name, including one whose validator class failed to load, raises
		// ConfigurationException with a localized message.
		if (result == null)
		{
			throw new ConfigurationException(LocalizedStringRepository
					.get("exception.unknown_language_{0}", new Object[] { language }));
		}

		return result;
	}
	
	/**
	 * reads the available Expression validator classes from language_parsers.xml
	 */
	private void loadParserClasses()
	{
		try
		{
			logger.info(LocalizedStringRepository.get("description.load_language_parser_descriptions_from_file_")+languageParsersFilename);
			
			InputStream fIn=this.getClass().getClassLoader().getResourceAsStream("config/"+languageParsersFilename);
			BufferedInputStream bis=new BufferedInputStream(fIn);
			
			
                        XMLInputFactory factory=OrchestraFactoryLoader.newXMLInputFactory();
			XMLStreamReader reader=factory.createXMLStreamReader(bis);
		
			ClassLoader classLoader=this.getClass().getClassLoader();
			
			// The expected shape is a language_parsers root holding language elements with name
			// and validator attributes. Any other structure makes require throw
			// XMLStreamException, which is caught below.
			reader.nextTag();
			reader.require(XMLStreamConstants.START_ELEMENT, null, "language_parsers");
			
			// nextTag skips whitespace and comments. It returns START_ELEMENT for another language
			// and END_ELEMENT at the closing root, which ends the loop.
			int eventType=reader.nextTag();
			
			while(eventType==XMLStreamConstants.START_ELEMENT)
			{
				reader.require(XMLStreamConstants.START_ELEMENT, null, "language");
				String languageName=reader.getAttributeValue(null, "name");
				String validatorName=reader.getAttributeValue(null, "validator");
				
				try
				{
					Class validatorClass=classLoader.loadClass(validatorName);
					// Creating the validator needs an accessible no-argument constructor, and a
					// class that is not an ExpressionValidator fails the cast. Both cases are
					// caught for this entry alone, so other languages still load. A later entry
					// with the same name replaces the earlier one.
					ExpressionValidator validator=(ExpressionValidator)validatorClass.newInstance();
					validators.put(languageName, validator);
				} 
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "couldn't load validator class "+validatorName, e);
				}
				
				// The tag after the start must be the closing language tag, so a language element
				// cannot contain child elements. The second nextTag then moves on to the next
				// sibling or the root's end.
				eventType=reader.nextTag();
				reader.require(XMLStreamConstants.END_ELEMENT, null, "language");
				eventType=reader.nextTag();
			}
			
			reader.require(XMLStreamConstants.END_ELEMENT, null, "language_parsers");
			
			reader.close();
			
			bis.close();
			fIn.close();
		} 
		catch (IOException ioe)
		{
			// Neither catch rethrows, so getInstance still returns a factory when the file could
			// not be read, possibly with no languages at all.
			logger.log(Level.SEVERE, LocalizedStringRepository
					.get("exception.error_while_loading_language_parser_descriptions"), ioe);
		}
		catch(XMLStreamException xse)
		{
			logger.log(Level.SEVERE, LocalizedStringRepository
					.get("exception.error_while_loading_language_parser_descriptions"), xse);
		}
	}
}
