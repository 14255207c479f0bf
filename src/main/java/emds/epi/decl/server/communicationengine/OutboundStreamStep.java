package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.Map;

/**
 * Defines the step that outputs to the stream
 * 
 */
public interface OutboundStreamStep {

	/**
	 * Sets the configuration for this step
	 * 
	 * @param config
	 * @param parent The Parent of this step
	 * @throws EpiBaseException
	 */
	public void configure(final StreamStepConfig config, final ScenarioElement parent) throws EpiBaseException;

	/**
	 * Retrieves the output stream for this step
	 * 
	 * @param stream
	 * @return
	 * @throws EpiBaseException
	 */
	OutputStream getOutputStream(OutputStream stream) throws EpiBaseException;

	/**
	 * Gets the default File Ending for this data
	 * 
	 * @return
	 */
	public String getDefaultFileEnding();
	
	/**
	 * Called by the system to inform the current step that
	 * processing is starting
	 * @param message The Message that was created
	 * 
	 * @param context that may hold context information of the call
	 * @throws EpiBaseException
	 */
	public void onPreProcessing(Message message, Map<String, Object> context) throws EpiBaseException;

	/**
	 * Called by the system to inform the current step that processing has
	 * completed
	 * 
	 * @throws EpiBaseException
	 */
	public void onPostProcessing() throws EpiBaseException;

	/**
	 * Reports a failure to the step. It declares no checked exception, so it can be called on an
	 * error path without hiding the original exception ex, including after onPreProcessing has
	 * run.
	 */
	public void onError(Exception ex);

}
