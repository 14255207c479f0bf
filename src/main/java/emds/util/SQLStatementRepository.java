/*
 * Loads named SQL statement texts from every config/sql_statements.xml that the classpath finder
 * reports into one static map, which get then looks up by id. Each XML document is parsed once;
 * its "standard" list is stored first and then the list for the database type taken from the
 * MasterdataService parameter. Because a later put replaces an earlier one, a statement defined in
 * both lists ends up with its database-specific text.
 */
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.util.XMLHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SQLStatementRepository {
	
	static Map<String, String> statements = new HashMap<String, String>();
	private static String STATMENT_REPOSITORY = "config/sql_statements.xml";
	
	
	
	/**
	 * Only the first SQLStatementlist whose id equals dbType is read; any later list with the same
	 * id is ignored because of the break.
	 */
	static void initialize(Document doc, String dbType) {
		
		// Loop over all SQLStatementlist Elements
		Element statementList = XMLHelper.getFirstChildElement(doc.getDocumentElement(), "SQLStatementlist");
		while(statementList != null) {
			
			String id = statementList.getAttribute("id");
			
			if(dbType.equals(id)) {
				
				Element statementElement = XMLHelper.getFirstChildElement(statementList, "SQLStatement");
				
				while(statementElement != null) {
					String statementId = statementElement.getAttribute("id");
					// Trimmed so that the indentation and line breaks around the text in the XML
					// are not part of the stored statement.
					String sqlStatementText = statementElement.getTextContent().trim();
					// An id that is already present is overwritten, which is what lets the
					// specific list override the standard one.
					statements.put(statementId, sqlStatementText);
					statementElement = XMLHelper.getNextSiblingElement(statementElement, "SQLStatement");
				}
				
				break;				
			}
			
			statementList = XMLHelper.getNextSiblingElement(statementList, "SQLStatementlist");
		}
	}

	public static void initialize() throws ConfigurationException{
		
			ClasspathResourceFinder.findRessources(STATMENT_REPOSITORY, new ClasspathResourceFinder.RessourceHook(){
	        	public void onRessuourceFound(ClassLoader classLoader,URL resourceURL, InputStream resourceStream) throws ConfigurationException {
	        		initializeInernal(resourceStream);
	        	}});
	}
	
	public static void initializeInernal(InputStream resourceStream) throws ConfigurationException
	{
		try {
			Document doc = XMLHelper.getDocumentBuilder().parse(resourceStream);
			
			
			// first get the standard entries
			initialize(doc, "standard");
			
			// now get the specific entries
			MasterdataService masterdataService = (MasterdataService)ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
			// If this parameter is not set, only the standard statements are loaded.
			String dbType = masterdataService.getParameterValue("database.runtime.db.typ");
			if(dbType != null) {
				initialize(doc, dbType);			
			}
			
			
		} catch (Exception e) {
			// Any failure is wrapped here, including a parse error or a failed service lookup.
			throw new ConfigurationException("Failed to initialize sql dialect map", e);
		}
	}
	
	public static String get(String statementId) {
		String statement = statements.get(statementId);
		// An unknown id is treated as a fatal error and is never answered with null.
		if(statement == null) 			
			throw new RuntimeException("SQL statement id " + statementId +" not found");
		
		return statement;
	}
	
	
}
