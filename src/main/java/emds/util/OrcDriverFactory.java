/*
 * Loads driver descriptions once from the classpath resource config/resource_adapter.xml, groups
 * them by their "typ" attribute and serves each group sorted by name. The private constructor
 * walks every driver element. Its attributes other than name become the attribute map, and each
 * child property element adds a name-to-desc entry. The driver is then appended to the list for
 * its type. getInstance builds the single instance on first use, and getDrivers copies one group
 * into an array.
 */
package emds.util;

import emds.epi.decl.monitor.OrcDriver;
import emds.epi.impl.util.XMLHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class OrcDriverFactory
{
  private static OrcDriverFactory instance;
  private Map<String, List<OrcDriver>> driverMap;
  
	private OrcDriverFactory()
  {
		this.driverMap = new HashMap<String, List<OrcDriver>>();
	
	  //***************************************
    // Get the class loader to read the resource with.
    //***************************************
    ClassLoader containerClassLoader = OrcDriverFactory.class.getClassLoader();
    
    //****************************************
    // Open and read the resource_adapter.xml file.
    //****************************************
    InputStream dataStream = containerClassLoader.getResourceAsStream("config/resource_adapter.xml");

    // Any failure, including a parse error, is only logged, and the drivers added before it stay
    // in the map, so the factory is still created.
    try
    {
      Document doc = XMLHelper.getDocumentBuilder().parse(dataStream);
      for (Element elemDriver = 
          XMLHelper.getFirstChildElement(doc.getDocumentElement(), "driver");
          elemDriver != null;
          elemDriver = XMLHelper.getNextSiblingElement(elemDriver, "driver"))
      {
        NamedNodeMap attMap = elemDriver.getAttributes();
        Map<String,String> attributes = new HashMap<String,String>();
        for (int i=0; i < attMap.getLength(); i++)
        {
          Attr att = (Attr) attMap.item(i);
          // The name attribute is left out because it is passed separately as the driver's name.
          if (!att.getName().equals("name"))
            attributes.put(att.getName(), att.getValue());
        }
        
        Map<String,String> properties = new HashMap<String,String>();
        for (Element prop = 
            XMLHelper.getFirstChildElement(elemDriver, "property");
            prop != null;
            prop = XMLHelper.getNextSiblingElement(prop, "property"))
        {
          properties.put(prop.getAttribute("name"), prop.getAttribute("desc"));
        }
        
        OrcDriver driver = new OrcDriver(elemDriver.getAttribute("name"), 
            attributes, 
            properties);
        // A driver without a typ attribute is grouped under the empty string, since DOM
        // getAttribute returns "" for a missing attribute.
        getOrCreateDriverList(
            elemDriver.getAttribute("typ")).add(driver);
      }
      
      // Sorting happens once, after every driver has been added.
      for (String key : driverMap.keySet())
        Collections.sort(driverMap.get(key), DEFAULT_COMPERATOR);
    }
    catch(Exception e)
    {
      LogHelper.logError(
          "Failed to initialize orchestra driver map",
          e);
    }
  }
	
	/**
	 * Creates the list for a type the first time that type is seen.
	 */
	private List<OrcDriver> getOrCreateDriverList (String typ)
	{
	  if (!driverMap.containsKey(typ))
	    driverMap.put(typ, new ArrayList<OrcDriver>());
	  return driverMap.get(typ);
	}
	
	
	public OrcDriver[] getDrivers(String typ)
	{
	  List<OrcDriver> drivers = driverMap.get(typ);
	  // An unknown type yields an empty array rather than null.
	  if (drivers == null)
	    return new OrcDriver[0];
	  
	  return drivers.toArray(new OrcDriver[drivers.size()]);
	}
	
	
	private static Comparator<OrcDriver> DEFAULT_COMPERATOR =
	    new Comparator<OrcDriver>()
	{
	  @Override
	  public int compare (OrcDriver arg0, OrcDriver arg1)
	  {
	    // If either name is null, the first argument is sorted after the second.
	    if (arg0.getName() == null || arg1.getName() == null)
	      return 1;
	    
	    return arg0.getName().compareTo (arg1.getName());
	  }
	};
	
	/**
   * Singleton: get the instance of this class.
   */
  public static OrcDriverFactory getInstance() 
  {
    // The instance is built by the first call and reused afterwards.
    if (instance == null)
      instance = new OrcDriverFactory();
    
    return instance;
  }


  public Map<String, List<OrcDriver>> getAllDrivers ()
  {
    // Returns the factory's own map, not a copy.
    return driverMap;
  }
}
