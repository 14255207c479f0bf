package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.event.BusinessEvent;
import emds.util.type.Parameter;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A static trigger handler performs trigger installation and unistallation,
 * that is, it (un)registers itself as a listener for the trigger specified in
 * the {@link Trigger} component.
 * 
 * 
 */
public interface StaticTriggerHandler
{
	/**
	 * Called before a listener is installed to allow the handler to collect
	 * information it needs, for example for looking up services.
	 * 
	 * @param inst
	 *            The event the trigger belongs to.
	 * @param trigger
	 *            The trigger the handles needs to configure for
	 * @throws EpiBaseException
	 */
	public void configure(Event inst, Trigger trigger) throws EpiBaseException;

	/**
	 * @return The list of parameters that the handler sends with native events.
	 */
	public List<Parameter> getSourceParameters();

	/**
	 * Activates the listener.
	 * 
	 * @throws EpiBaseException
	 */
	public void activate() throws EpiBaseException;

	/**
	 * Deactivates the listener.
	 * 
	 * @throws EpiBaseException
	 */
	public void deActivate() throws EpiBaseException;

	/**
	 * Returns the configured trigger.
	 */
	public Trigger getTrigger();

	/**
	 * Unregisters the handler from the engine.
	 * 
	 * @throws EpiBaseException
	 */
	public void unInstall() throws EpiBaseException;

	/**
	 * Returns the service name which this trigger listens to.
	 */

	public QName getSenderName();

	/**
	 * Determines the event this trigger will listen to.
	 */
	public BusinessEvent getBusinessEvent();

	/**
	 * Indicates, if the process instances resulting from this trigger can be
	 * started directly by the trigger.
	 */
	public boolean canStartDirect();
}
