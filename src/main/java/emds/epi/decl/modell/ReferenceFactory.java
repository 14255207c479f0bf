package emds.epi.decl.modell;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Factory which creates and checks references and named references of process scenario
 * elements from their string and qualified name representations.
 * 
 * 
 */
public class ReferenceFactory
{

	/**
	 * Main logger for the application, identifies root.
	 */
	public static Logger logger = Logger.getLogger("emds.epi");

	/**
	 * Creates an named reference of the selected class, and the unique name with the correct type.
	 * <p>
	 * The name convention is:
	 * 
	 * <pre>
	 *     &lt;scenario_id&gt;:&lt;localname&gt;
	 * </pre>
	 * 
	 * The class of the element is not required, and can be null.
	 * 
	 * @param <T> the super class type for the reference.
	 * @param uniqueName the unique name of an element.
	 * @param requiredClass the class or null which defines the enforced runtime class of the
	 *           element.
	 * @return the name reference, or null if the unique name contains no ':'.
	 */
	public static <T extends ScenarioElement> NamedReference<T> createNamedReferenceUniqueName(String uniqueName,
			Class<T> requiredClass)
	{
		// This splits at the first ':' only, so "S1:a:b" gives scenario "S1" and local name "a:b".
		// A null name throws.
		int idx = uniqueName.indexOf(':');
		if (idx < 0)
		{
			logger.log(Level.SEVERE, "Invalid unique name provided: '" + uniqueName + "'. Named reference will be null");
			return null;
		}
		return new NamedReference<T>(uniqueName.substring(0, idx), uniqueName.substring(idx + 1));
	}

	/**
	 * Checks whether the string is a valid scenario reference of the form
	 * <code>{scenario:type}id[#alias]</code>.
	 * 
	 * @param reference the reference string to check.
	 * @return true if the string can be parsed as scenario reference.
	 */
	public static boolean isValidScenarioReference(String reference)
	{
	// A null argument throws here, outside the try. A non-empty local part must follow '}', so
	// "{S1:T}" is rejected.
	if( !reference.startsWith("{")) return false;
	int	closeBrace = reference.indexOf('}');
		if( closeBrace > 0 && closeBrace != reference.length()-1)
		{
			// may maybe valid
			try
			{
			QName uniqueReference = QName.valueOf(reference);
		   String namespaceURI = uniqueReference.getNamespaceURI();
		   // If the namespace has no ':', index is -1 and substring(0, -1) throws. The catch below
		   // turns that into false.
		   int index = namespaceURI.indexOf(':');
		   String type = namespaceURI.substring(index + 1);
		   String scenario = namespaceURI.substring(0, index);
		   String localPart = uniqueReference.getLocalPart();
		   String idToCheck =null;
		   if( type.length()==0 ) return( false);
		   if( scenario.length() == 0 ) return(false);
		   
		   if (localPart.contains("#"))
		   {
			  index = localPart.indexOf("#");
			  idToCheck = localPart.substring(0, index);
		   }
		   else
		   {
			  idToCheck = localPart;
		   }

		   // Check if it's parsable
		   Long.parseLong(idToCheck);
		   
		   return( true);
			}
			catch( Exception n )
			{
				// Every parse failure, including ids out of long range, ends here as false instead
				// of reaching the caller.
				return( false);
			}
		}

		return( false);
	}
	
	
	/**
	 * Creates the scenario reference from the given string name.
	 * 
	 * @param <T> the super class type for the reference.
	 * @param uniqueReference the unique name of an element.
	 * @param requiredClass the class or null which defines the enforced runtime class of the
	 *           element.
	 * @return the reference.
	 */
	public static <T extends ScenarioElement> Reference<T> createReferenceFromStringName(String uniqueReference,
			Class<T> requiredClass)
	{
		// QName.valueOf reads "{namespace}local". Text without braces gets an empty namespace,
		// which has no ':' and makes the next step throw.
		return createReferenceFromQName(QName.valueOf(uniqueReference), requiredClass);
	}

	/**
	 * Creates the scenario reference from the given name.
	 * 
	 * @param <T> the super class type for the reference.
	 * @param uniqueReference the unique name of an element.
	 * @param requiredClass the class or null which defines the enforced runtime class of the
	 *           element.
	 * @return the reference.
	 */
	public static <T extends ScenarioElement> Reference<T> createReferenceFromQName(QName uniqueReference,
			Class<T> requiredClass)
	{

		String namespaceURI = uniqueReference.getNamespaceURI();
		// Unlike isValidScenarioReference, nothing is caught here. A namespace without ':' throws
		// StringIndexOutOfBoundsException.
		int index = namespaceURI.indexOf(':');
		String type = namespaceURI.substring(index + 1);
		String scenario = namespaceURI.substring(0, index);
		String localPart = uniqueReference.getLocalPart();
		return createReferenceFromParameters( scenario, type, localPart, requiredClass);
	}

	/**
	 * Creates the scneario reference from the namespace and localPart.
	 * 
	 * @param scenario the scenario identifier
	 * @param type the type name of the element
	 * @param localPart the identifier, optionally followed by '#' and an alias
	 * @param requiredClass the required class of the element
	 * @return the reference.
	 */
	public static <T extends ScenarioElement> Reference<T> createReferenceFromParameters( String scenario, String type, String localPart, Class<T> requiredClass )
	{
		String alternateIdentifier = null;
		long ID = -1;
		int		index = 0;
		// Text after the first '#' becomes the alias, so "7#a" gives id 7 and alias "a". A
		// non-numeric id throws NumberFormatException.
		if (localPart.contains("#"))
		{
			index = localPart.indexOf("#");
			ID = Long.parseLong(localPart.substring(0, index));
			alternateIdentifier = localPart.substring(index + 1);
		}
		else
		{
			ID = Long.parseLong(localPart);
			alternateIdentifier = null;
		}

		return new Reference<T>(scenario, type, ID, alternateIdentifier);
	}

	/**
	 * Builds the qualified name of the element..
	 * 
	 * @param processSenarioID the processed scenario identifier of the scenario for which creates the
	 *           identifier.
	 * @param type the type name of the element which is identified
	 * @param ID the unique identifier of the element.
	 * @param alias the name of an alias.
	 * @return the qualified name.
	 */
	public static QName buildQualifiedName(String processSenarioID, String type, long ID, String alias)
	{
		// This is the inverse of createReferenceFromQName. The namespace is "scenario:type" and
		// the local part is "id" or "id#alias".
		if (alias != null) return new QName(processSenarioID + ":" + type, Long.toString(ID) + "#" + alias);
		return new QName(processSenarioID + ":" + type, Long.toString(ID));
	}

	public static String extractScenarioID(QName recipient)
	{
		String namespace=recipient.getNamespaceURI();
		
		// This returns the text before the first ':' of the namespace. It throws if the namespace
		// has none.
		return( namespace.substring( 0, namespace.indexOf(':')));
		
		
	}
}
