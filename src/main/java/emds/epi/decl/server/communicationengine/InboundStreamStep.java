package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

/**
 * Represents the inbound step in a stream processing pipeline
 * 
 */
public interface InboundStreamStep {

	/**
	 * Sets the configuration for this step
	 * 
	 * @param config
	 * @throws EpiBaseException
	 */
	public void configure(final StreamStepConfig config, final ScenarioElement element) throws EpiBaseException;

	/**
	 * Retrieves the input stream for this step
	 * 
	 * @param stream
	 * @return
	 * @throws EpiBaseException
	 */
	InputStream getInputStream(InputStream stream) throws EpiBaseException;

	/**
	 * Called by the system to inform the current step that processing is
	 * continuing
	 * @param context the adapter context for retrieve request context information like the file name
	 * @throws EpiBaseException
	 */
	public void onPreProcessing(Map<String, Object> context) throws EpiBaseException;

	/**
	 * Called by the system to inform the current step that processing has
	 * completed
	 * 
	 * @param message
	 *            The DataContainer that was created
	 */
	public void onPostProcessing(Message message) throws EpiBaseException;

	/**
	 * Reports a failure to the step. It declares no checked exception, so callers can invoke it on
	 * an error path without masking the original exception ex.
	 */
	public void onError(Exception ex);

}
