/*
 * Keeps the system parameters in memory as named groups of name-to-value maps and answers lookups
 * by "group.param" names. The part before the first dot is the group, and names without such a dot
 * go to "global". loadConfiguration fills the groups in a fixed order: referenced parameter files,
 * then language setup, native libraries and extra classes, then inline parameter groups. Finally
 * it validates runtime.nodeid against all loaded values. Every loaded parameter records its source
 * under "group.name" in parameterSource, every loaded file records its URL by source, and the
 * source-based queries read these maps. setParameterValue changes only memory.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.impl.configuration.ParameterBasedConfigElement;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.Enums;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraVirtualMachineMemory;
import emds.util.TimeUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Verwaltet die Parameterwerte des Systems.
 * Parameter werden zu Gruppen zusammengefasst.
 * 
 * Zu beginn des Programmstarts werden die dateibasierten Parameter in den Hauptspeicher geladen.
 * 
 * Die Methode {@link #setParameterValue(String, String)} setzt einen Parameterwert im Arbeitsspeicher.
 * Dieser muss nicht zwingend mit dem Zustand der dateibasierten Parameter uebereinstimmen.
 */
public class OrchestraBaseService implements MasterdataService
{
    public static Logger logger = Logger.getLogger("emds.epi");
    /**
     * Resolves to group "runtime" and parameter "language" through the split in getParameterValue.
     */
    static final String LANGUAGE="runtime.language";
    static final String ELEMENT_EXT_LIBRARY = "external_libraries";
	static final String ELEMENT_ADDITIONALS = "additionals";
	static final String ELEMENT_PARAMETERSET = "group";
	static final String ELEMENT_PARAMETERS = "parameters";
	static final String ELEMENT_PARAMETER_REF = "parameter_reference";
	static final String ELEMENT_PARAMETER = "parameter";
	static final String ATTRIBUTE_NAME = "name";
	static final String ATTRIBUTE_VALUE = "value";
	static final String ATTRIBUTE_REFERENCE = "reference";
    static final String ELEMENT_LIBRARY = "library";
    static final String ELEMENT_JAVACLASS = "javaclass";
    static final String ATTRIBUTE_PATH = "path";
    static final String ATTRIBUTE_CLASS = "class";
    
    /**
	 * Parameter Gruppen.
	 */
	 public Map<String, Map <String, String>> parameters = new HashMap <String, Map <String, String>>();
	 
	 /**
	  * Quelle je Parameter, Schluessel ist "Gruppenname.Parametername".
	  */
	 public Map<String, String> parameterSource = new HashMap <String, String>();
	 
    /**
     * Maps a source name to the URL of the file last loaded under it by loadExtParameter; a later
     * load with the same source replaces the entry.
     */
    public Map<String, URL> sourceToURL = new HashMap <String, URL>();
	 
	/**
	 * startet den Parametermanager indem ein File eingelesen wird.
	 * 
	 * @param configurationElement - Liste mit XML Daten. 
	 * 
	 * @throws Exception - FileNotFind, 
	 *                     ParserConfiguration...,
	 *                     Sax...
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
	{
		// load parameter from xml
		loadParameters(configurationElement);

		// initalize language support
		String language = this.getParameterValue(LANGUAGE);
		// At this point this call has merged only values from referenced parameter files, so
		// runtime.language is read before the inline groups below are merged.
		LocalizedStringRepository.initialize(language);

		// load external libraries
		ConfigurationElement elemLibrary = configurationElement.getChild(ELEMENT_EXT_LIBRARY);
		// The external_libraries and additionals sections are optional; a missing child skips its
		// step.
		if(elemLibrary!=null)
		{
			loadExternalLibraries(elemLibrary);
		}

		// load additonal java classes
		ConfigurationElement elemJavaClass = configurationElement.getChild(ELEMENT_ADDITIONALS);
		if(elemJavaClass!=null)
		{
			loadAdditionalClasses(elemJavaClass);
		}
		
		// load parameters
		ConfigurationElement parameters = configurationElement.getChild(ELEMENT_PARAMETERS);
		if(parameters!=null)
		{
		    // Inline groups get the "source" attribute of the parameters element, or null when it
		    // is absent. Null-source parameters never match the source queries, because
		    // hasGroupSource returns false for a null source.
		    String source = parameters.getAttribute("source", null);
		    
			for (ConfigurationElement group : parameters.getChildElements(ELEMENT_PARAMETERSET))
			{
				this.loadOrUpdateGroup(source, group);
			}
		}
		
        // check nodeid
        String nodeId = this.getParameterValue("runtime.nodeid");
        // The node id must be at most 10 characters and consist only of letters, digits and '-'.
        // "node-01" passes, "node_01" fails at '_', and "cluster-node-1" (14 characters) fails on
        // length. Character.isLetter and isDigit also accept non-ASCII letters and digits.
        if (nodeId.length() > 10)
        {
            throw new ConfigurationException("Length of Orchestra nodeId exceeds limit of 10 characters");
        }
        for (int i = 0; i<nodeId.length(); i++)
        {
            char c = nodeId.charAt(i);
            if (!Character.isDigit(c) && !Character.isLetter(c) && c!='-')
            {
                throw new ConfigurationException("Orchestra nodeId has an invalid character. Only digits, letters and '-' is allowed");
            }
        }
        
        // Runs only after the node id passed validation, since either check throws first.
        OrchestraVirtualMachineMemory.initializeMaxMemory();
	}
	
	public URL getUrlForSource(String source)
	{
	    // Returns null for a source that no file was loaded under, including the sources of inline
	    // groups.
	    return this.sourceToURL.get(source);
	}
	
	private void loadParameters(ConfigurationElement configurationElement) throws ConfigurationException, Exception
    {
        boolean isFirstTime = true;
        for (ConfigurationElement parameter_ref : configurationElement.getChildElements(ELEMENT_PARAMETER_REF))
        {
            boolean found = false;
            // The source name comes from the "environment" attribute of the element being scanned,
            // not of each reference; when that attribute is empty, the name "environment" is used.
            String source = configurationElement.getAttribute("environment");
            if (source == null || source.length() == 0)
            {
                if (isFirstTime)
                {
                    source = "environment";
                }
                else
                {
                    source = "undefined";
                }
            }
            
            // A "reference" attribute is looked up as a class path resource, otherwise "path" is
            // used as a file path; the reference attribute wins when both are set.
            if (parameter_ref.hasAttribute(ATTRIBUTE_REFERENCE))
            {
                found = loadExtParameter(source, true, parameter_ref.getAttribute(ATTRIBUTE_REFERENCE));
            }
            else
            {
                found = loadExtParameter(source, false, parameter_ref.getAttribute(ATTRIBUTE_PATH));
            }
            
            // Keine ext Parameter gefunden, suche nach inlined parameter
            if (!found)
            {
                // When no file could be opened, the reference element itself is scanned
                // recursively for nested parameter_reference children, so fallbacks can be nested.
                // A reference with no nested children loads nothing and reports no error.
                loadParameters(parameter_ref);
            }
        }
    }
    
    /**
     * Fügt neues Parameterset hinzu oder ergaenzt existierendes Parameterset.
     * 
     * @throws ConfigurationException
     */
    private void loadOrUpdateGroup(String source, ConfigurationElement parameterSet) throws ConfigurationException
    {
        Map <String, String> groupData = null;
        String groupName = parameterSet.getAttribute(ATTRIBUTE_NAME);
        // Groups with the same name are merged rather than replaced. A later parameter with an
        // existing key overwrites both its value and its recorded source, so the last load wins.
        // For example, runtime.nodeid "A" from a file under source "environment", followed by "B"
        // inline with no source attribute, leaves value "B" with source null.
        if (parameters.containsKey(groupName))
        {
            // use existing Map
            groupData = parameters.get(groupName);
        }
        else
        {
            // create and store new map
            groupData = new HashMap <String, String>();
            parameters.put(groupName, groupData);
        }
        

        for (ConfigurationElement parameter : parameterSet.getChildElements(ELEMENT_PARAMETER))
        {
            String key = parameter.getAttribute(ATTRIBUTE_NAME);
            String value = parameter.getAttribute(ATTRIBUTE_VALUE);
            groupData.put(key, value);
            this.parameterSource.put(groupName + "." + key, source);
        }
    }
	
	/**
	 * Laedt Parameter aus einer externen XML-Datei.
	 *
	 * @param isClass true - inputFile als Ressource im ClassPath suchen,
	 * 				false - inputFile als Dateipfad verwenden.
	 * 
	 * @param inputFile Parameterdatei
	 * 
	 * @return {@code true} wenn Datei erfolgreich geoffnet wurde, {@code false} sonst
	 */
	public boolean loadExtParameter(String source, boolean isClass, String inputFile) throws Exception
	{
		InputStream in = null;
		URL sourceURL = null;
		
		// A null or empty name returns false without any lookup, which makes loadParameters fall
		// back to nested references.
		if(inputFile==null || inputFile.length()==0)
        {
		    return false;
        }
		
		if (isClass)
		{
			in = this.getClass().getClassLoader().getResourceAsStream(inputFile);
			// Both the stream and the URL come from this class's class loader; a missing resource
			// gives a null stream, and the method returns false.
			sourceURL = this.getClass().getClassLoader().getResource(inputFile);
		}
		else
	    {
		    File testFile = new File(inputFile);
		    // A path that does not exist returns false instead of throwing, so only failures while
		    // opening or parsing an existing file propagate.
		    if (testFile.exists())
		    {
				in = new FileInputStream(inputFile);
				sourceURL = testFile.toURI().toURL();
		    }
	    }
		    
		if (in==null)
		{
			return false;
		}

		Document document = XMLHelper.getDocumentBuilder().parse(in); 
		// Only group elements directly under the document root are read.
		ConfigurationElement rootConfig = new ParameterBasedConfigElement(document.getDocumentElement());		
		
		for (ConfigurationElement group : rootConfig.getChildElements(ELEMENT_PARAMETERSET))
		{
			this.loadOrUpdateGroup(source, group);
		}
		
		// Recorded only after all groups were merged, so a parse failure leaves no URL entry for
		// this source.
		this.sourceToURL.put(source, sourceURL);
		
		return true;
	}
	
	/**
     * Laedt die konfigurierten Zusatzklassen.
     * 
     * @param extClasses - Liste mit Klassennamen unter Java.
     * 
     * @throws Exception
     */
    private void loadAdditionalClasses(ConfigurationElement extClasses) throws Exception
    {        
    	for (ConfigurationElement elemJavaClass : extClasses.getChildElements(ELEMENT_JAVACLASS))
        {
           logger.config("Loading: " +elemJavaClass.getAttribute(ATTRIBUTE_NAME) + " - "+ elemJavaClass.getAttribute(ATTRIBUTE_CLASS));
           ClassLoaderHelper.loadClassFromConfiguration(elemJavaClass);
        }
    }
	
	
    /**
     * Laedt die angegebenen nativen Bibliotheken.
     * @param extLibrary die Konfigurationsliste
     * @throws ConfigurationException
     */
    private void loadExternalLibraries(ConfigurationElement extLibrary) throws ConfigurationException
	{
		for (ConfigurationElement elemLibrary : extLibrary.getChildElements(ELEMENT_LIBRARY))
		{
		   logger.config("Loading: " +elemLibrary.getAttribute(ATTRIBUTE_NAME) + " - "+ elemLibrary.getAttribute(ATTRIBUTE_PATH));
		   // System.load expects an absolute path to the native library and throws
		   // UnsatisfiedLinkError, not a ConfigurationException, when the library cannot be
		   // loaded; libraries load in document order.
		   System.load(elemLibrary.getAttribute(ATTRIBUTE_PATH));
		}
	}

    @Override
	public void releaseService()
	{
	}

	@Override
	public boolean containsGroup(String name)
	{
		return this.parameters.containsKey(name);
	}

	@Override
	public Map<String, String> getGroup(String name) throws EpiBaseException
    {
        if (this.parameters.containsKey(name))
        {
            // Returns the stored map itself, not a copy, so changes callers make to it alter the
            // service state, which setParameterValue relies on.
            return this.parameters.get(name);
        }

        throw new ConfigurationException(
                LocalizedStringRepository.get("exception.parameterset_{0}_not_configured", new Object[] { name }));
    }

    /**
     * Liefert alle Parameters der Gruppe, welche aus der uebergebenen Source stammen
     * 
     * @return Alle Parameter der Quelle
     * @throws EpiBaseException
     */
    @Override
    public Map<String, String> getGroupFromSource(String source, String name) throws EpiBaseException
    {
        // The result is a new map holding only the parameters whose recorded source equals source.
        // An unknown group, a group with no such parameter, or a null source raises a
        // TechnicalException instead of returning an empty map.
        if (hasGroupSource(source, name))
        {
            Map<String, String> group = this.getGroup(name);
            Map<String, String> result = new HashMap<String, String>();
            for (String key : group.keySet())
            {
                String savedSource = this.parameterSource.get(name + "." + key);
                if (savedSource != null && savedSource.equals(source))
                {
                    result.put(key, group.get(key));
                }
            }
            return result;
        }
        else
        {
            throw new TechnicalException("No parameter with this source found in group " + name, true);
        }
    }

    /**
     * Ermittelt Groups die aus der uebergebenen Source entstanden sind.
     * 
     * @return Liste der Parameter Gruppen die aus der Source stammen
     */
    @Override
    public List<String> getGroupNamesFromSource(String source)
    {
        List<String> result = new ArrayList<String>();
        // Checks every group and, within each, its parameters until one matches, so the cost grows
        // with the total number of parameters.
        for (String name : this.parameters.keySet())
        {
            if (hasGroupSource(source, name))
            {
                result.add(name);
            }
        }
        return result;
    }
    
    
    public boolean hasParameterFromSource(String source, String name)
    {
        // The name must be the full "group.param" key stored in parameterSource; unknown keys give
        // false.
        if (this.parameterSource.containsKey(name))
        {
            return this.parameterSource.get(name).equals(source);
        }
        return false;
    }

    /**
     * Ueberprueft ob mindestens ein Parameter der Gruppe aus dem uebergebenen Source stammt
     * 
     * @return Wahr, falls mindestens ein Parameter der uebergebenen Gruppe diesen Source hat
     */
    private boolean hasGroupSource(String source, String groupName)
    {
        try
        {
            // A null source never matches, and an unknown group is reported as false through the
            // exception caught from getGroup.
            if (source == null)
            {
                return false;
            }

            for (String key : this.getGroup(groupName).keySet())
            {
                String savedSource = this.parameterSource.get(groupName + "." + key);
                if (savedSource != null && savedSource.equals(source))
                {
                    return true;
                }
            }
            return false;
        }
        catch (EpiBaseException e)
        {
            return false;
        }
    }

    @Override
    public String getParameterValue(String name)
    {
        try
        {
            String group = "global";
            String param = name;
            int idxGroup = name.indexOf('.');
            // The split happens at the first dot only when it is past position zero.
            // "runtime.nodeid" gives group "runtime" and parameter "nodeid", and "a.b.c" gives
            // group "a" and parameter "b.c". ".x" or "x" stay in group "global" with the full name
            // as the parameter.
            if (idxGroup > 0)
            {
                group = name.substring(0, idxGroup);
                param = name.substring(idxGroup + 1);
            }

            return getGroup(group).get(param);
        }
        catch (EpiBaseException e)
        {
            // An unknown group is logged and yields null; a known group without the parameter
            // yields null without a log entry.
            logger.info("failed to get parameter " + name);
        }

        return null;
    }

    @Override
    public String getParameterValueWithDefault(String name, String defaultValue)
    {
        String value = getParameterValue(name);
        // A missing group, a missing parameter or a stored null value all fall back to
        // defaultValue.
        if (value == null)
        {
            return defaultValue;
        }
        return value;
    }

    public void setParameterValue(String parameter, String value) throws EpiBaseException
    {
        String group = "global";
        String param = parameter;
        int idxGroup = parameter.indexOf('.');
        if (idxGroup > 0)
        {
            group = parameter.substring(0, idxGroup);
            param = parameter.substring(idxGroup + 1);
        }

        // An unknown group is silently ignored and no group is created. parameterSource is not
        // touched, so a new key added to an existing group has no recorded source.
        if (containsGroup(group))
        {
            getGroup(group).put(param, value);
        }
    }

    /**
     * 
     * @see emds.epi.decl.server.baseservices.MasterdataService#getMilliseconds(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public int getMilliseconds(String parameterName, String parameterValue, String defaultStrVal)
    {
        try
        {
            // Only positive results are accepted: "0", a negative value or an unknown unit (parsed
            // as 0) logs a warning and falls back to the default.
            int millis = parseMilliseconds(parameterValue);
            if (millis > 0)
            {
                return millis;
            }
            logger.warning("invalid value for " + parameterName + ": " + parameterValue);
        }
        catch (Exception e)
        {
            // Exceptions come from a null value, an empty value or non-numeric text; null and
            // empty are logged as empty before falling back.
            if(parameterValue==null||parameterValue.length() == 0)
            {
                logger.log(Level.WARNING, "parameter value for "+parameterName+" is empty. using default: "+defaultStrVal);
            }
            else
            {
                logger.log(Level.WARNING, "invalid value for " + parameterName + ": " + parameterValue, e);    
            }
        }
        // The default is parsed outside any catch, so an invalid defaultStrVal throws from here,
        // and a default with an unknown unit returns 0.
        return parseMilliseconds(defaultStrVal);
    }

    private static int parseMilliseconds(String parameterValue) throws NumberFormatException
    {
        // The format is "number" or "number,unit": "250" keeps the unit "MILLISECOND", and
        // "5,SECOND" splits at the first comma into "5" and "SECOND". No trimming happens here, so
        // "5 ,SECOND" fails in parseInt.
        int commaIdx = parameterValue.indexOf(',');
        String strUnit = "MILLISECOND";
        String strVal = null;
        if (commaIdx >= 0)
        {
            strUnit = parameterValue.substring(commaIdx + 1);
            strVal = parameterValue.substring(0, commaIdx);
        }
        else
        {
            strVal = parameterValue;
        }

        int value = Integer.parseInt(strVal);
        // Looks the unit up in TimeUnit through Enums.searchValueIgnoreCase with null as the
        // fallback; no match returns 0, which the caller treats as invalid.
        TimeUnit unit = Enums.searchValueIgnoreCase(strUnit, TimeUnit.class, null);
        if (unit == null)
        {
            return 0;
        }

        // The millisecond count is narrowed to int, so only durations within the int range (about
        // 24.8 days) come back unchanged.
        return (int) unit.toMillis(value);
    }

    /**
     * Checks whether the parameter exists.
     * 
     * @param name
     *            Name of parameter (group.parameter)
     * @return {@code true} if parameter exists, {@code false} otherwise
     */
    @Override
    public boolean hasParameterValue(String name)
    {
        try
        {
            String group = "global";
            String param = name;
            int idxGroup = name.indexOf('.');
            if (idxGroup > 0)
            {
                group = name.substring(0, idxGroup);
                param = name.substring(idxGroup + 1);
            }

            // Unlike getParameterValue, an unknown group yields false without a log entry, and a
            // parameter stored with a null value still counts as present.
            if (!containsGroup(group))
            {
                return false;
            }
            
            return getGroup(group).containsKey(param);
        }
        catch (EpiBaseException e)
        {
            return false;
        }
    }
    
    public void setLogLevel(String level) throws EpiBaseException 
    {
        // Upper-casing lets "info" match INFO. Level.parse also accepts numeric values such as
        // "800" and throws IllegalArgumentException for unknown names. The level is set on the
        // root logger, so it affects every logger that inherits its level.
        Level logLevel = Level.parse(level.toUpperCase());
        Logger logger = Logger.getLogger(""); // Root Logger
        logger.setLevel(logLevel);
    }
    public String getLogLevel() throws EpiBaseException 
    {
        Logger logger = Logger.getLogger(""); // Root Logger
        
        // Reports the name of the root logger's level.
        return logger.getLevel().getName();
    }
    
	 /**
     * Prueft ob der Manager noch bereit ist. Führt keine Datenbankzugriffe aus
     * 
     * @throws EpiBaseException
     */
    @Override
    public void ping() throws EpiBaseException
    {
        // intentionally empty
    }
    
    /**
     * Defaults to 250; the setter stores any value unchecked, and within this class only the
     * getter reads it.
     */
    private int massOperationBlockSize = 250;
    
    public void setMassOperationBlockSize(int massOperationBlockSize) throws EpiBaseException
    {
        this.massOperationBlockSize = massOperationBlockSize;
    }
 
    
    public int getMassOperationBlockSize() throws EpiBaseException
    {
        return this.massOperationBlockSize;
    }
}
