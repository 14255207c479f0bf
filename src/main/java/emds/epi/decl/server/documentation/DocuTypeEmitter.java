package emds.epi.decl.server.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;

import javax.xml.stream.XMLStreamWriter;

/**
 * A DocuTypeEmitter can transfer (output) the information from a scenario element
 * relevant for its documentation to an {@link XMLStreamWriter}.
 *
 * 
 */
public interface DocuTypeEmitter {
	
	/**
	 * Get a string identifying the element type supported by this
	 * emitter.
	 * @return a string representing some kind of type
	 */
	public String getSupportedType();

	/**
	 * Transfer the data to the {@link XMLStreamWriter}. In addition the 
	 * method gets a {@link DocuContainer} to put data into.
	 * @param container the container to add multiple data 
	 * @param scenario the scenario the element belongs to
	 * @param streamWriter the streamWriter where the information should be sent to
	 * @param element the element to document
	 * @throws Exception if something went wrong
	 */
	public void emitTypeInfo(DocuContainer container, ProcessScenario scenario, XMLStreamWriter streamWriter, ScenarioElement element) throws Exception;
}
