package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.TokenReference;

import javax.xml.namespace.QName;

/**
 * Verwaltet die Listen aller Monitoringprozesse und kuemmert sich um die Ereignisse.
 * 
 * @stereotype service
 */
public interface MessageDispatcher extends Service {
	
	/**
	 * Interface fields are implicitly public static final, so this compile-time constant is
	 * inlined into callers. Callers must be recompiled when it changes.
	 */
	public final static String NAME = "MessageDispatcher";
	
	/**
	 * Traegt einen Prozess, der auf den Typ wartet, in die Liste ein.
	 * 
	 * @param messagetype
	 * @param token
	 */
	public void addProcessToWaitList(QName messagetype, TokenReference token) throws TechnicalException;

	/**
	 * Entfernt einen Prozess aus der Liste.
	 * 
	 * @param messagetype
	 * @param token
	 */
	public void removeProcessFromWaitList(QName messagetype, TokenReference token) throws TechnicalException;
	
	/**
	 * Gets an iterator for a specific message type.
	 * @param messagetype
	 * @return the iterator
	 */
	public TokenReferenceIterator getIterator(QName messagetype) throws TechnicalException;
	
	/**
	 * Registriert einen Prozess fuer die Verarbeitung eines bestimmten Typs von Ereignis.
	 */
	public void registerTriggger(ProcessTrigger trigger) throws EpiBaseException;
	
	/**
	 * Deregistriert einen Prozess fuer die Verarbeitung eines bestimmten Typs von Ereignis.
	 */
	public void unRegisterTrigger(QName identifier, QName messageType) throws EpiBaseException;
	
	/**
	 * Die Funktion wird vom System aufgerufen, wenn ein Ereignis eingetroffen ist.
	 */
	public void onEventOccured(FiredEvent event) throws EpiBaseException;

	/**
	 * Assigns a quality of service to one message type. It declares no checked exception, so
	 * implementations must handle their own failures.
	 */
	public void registerQualityOfService(QName messageType, QualityOfService qualityOfService);
}
