package emds.epi.decl.server.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.Service;
import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.ExportServiceMethod;

import java.util.zip.ZipOutputStream;

/**
 * Each export comes in two forms. One writes to a given ResourceHandler. The other is exported as
 * a service method and returns the result as ResourceData.
 */
public interface DocumentationService extends Service {
	
	/**
	 * Name under which this service is known; it equals the interface's simple name.
	 */
	public static final String NAME = "DocumentationService";

    /** marker to get a scenario documentation */
	public static final String GET_SCENARIO_DOCU = "Documentation.Scenario";

    /** marker to get the server export */
	public static final String GET_SERVER_EXPORT = "Documentation.Server";

	/**
	 * Export all scenarios to the resource handler.
	 * @param resourceHandler the handler to write to
	 * @throws EpiBaseException if exporting is not possible
	 */
	void exportAllScenarios(ResourceHandler resourceHandler) throws EpiBaseException;
	
	/**
	 * Get a resource. This can be 
	 * used to access images
	 * @param plainResource the resource to be found
	 * @param resourceHandler the handler to write to
	 * @throws EpiBaseException if exporting is not possible
	 */
	void getResource(String plainResource, ResourceHandler resourceHandler) throws EpiBaseException;
	
	/**
	 * Exported counterpart of exportAllScenarios(ResourceHandler). The empty parameterNames
	 * matches its empty parameter list.
	 */
	@ExportServiceMethod(parameterNames = "")
	ResourceData exportAllScenarios() throws EpiBaseException;
	
	/**
	 * The exported parameter is named "resource", not plainResource as in the Java signature.
	 */
	@ExportServiceMethod(parameterNames = "resource")
	ResourceData getResource(String plainResource) throws EpiBaseException;
	
	/**
	 * Export all relevant informations to retrieve the documentation of the scenario into a
	 * zip-stream. A given {@link ProgressIndicator} can be updated with progress informations.
	 * @param zipStream the stream to write to 
	 * @param scenario the scenario to be documented
	 * @param progressIndicator the indicator to show the progress
	 * @throws EpiBaseException if the zip stream cannot be generated
	 */
	void exportDocumentationAsZip(ZipOutputStream zipStream, ProcessScenario scenario, ProgressIndicator progressIndicator) throws EpiBaseException;
	
	/**
	 * Render and image of a ScenarioElement to an IMAGE byte-array. 
	 * @param ref the reference to be resolved and rendered to an image 
	 * @param role the role string
	 * @return an image as byte data 
	 * @throws EpiBaseException if the image cannot be rendered
	 */
	byte[] renderImageOfScenarioElement(Reference<?> ref, String role) throws EpiBaseException;
}
