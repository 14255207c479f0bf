package emds.epi.impl.baseservice;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.esb.ServiceEvent;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;

public class OrchestraLinkFactory
{
	public static final String EXT_PARAM_TOKEN = "token";
	public static final String EXT_PARAM_ACTIVITY = "activity";
	
	/**
	 * 
	 * @return OrchestraLink ohne Quell-Objekt
	 */
	public static OrchestraLink createOrchestraLink(Reference<?> reference)
	{
		MasterdataService masterdataService = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);	
		// The cell is the runtime.nodeid parameter, and the link has no instance identifier.
		return new OrchestraLink(reference.getProcessScenarioID(),reference.getTypeName(),reference.getID(), null, masterdataService.getParameterValue("runtime.nodeid"));		
	}

	/**
	 * Erzeugt einen Link vom Typ mit explizit angegebener Instanz-Identifikation
	 */
	public static OrchestraLink createOrchestraLink(Reference<?> reference, String instanceIdentifier) {		
		EnvironmentSettingsService masterdataService = ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
		return new OrchestraLink(reference.getProcessScenarioID(),reference.getTypeName(),reference.getID(), instanceIdentifier, masterdataService.getParameterValue("runtime.nodeid"));		
	}

	/**
	 * Erzeugt einen Link aus einem ServiceEvent
	 */
	public static OrchestraLink createOrchestraLink(ServiceEvent serviceEvent, String cell) {	
		// Event links use the scenario "*", the operation name as ID, the correlation identifier
		// as instance and the given cell.
		return new OrchestraLink("*",
				"ServiceEvent",
				serviceEvent.getServiceSignal().getServiceOperation().toString(),
				serviceEvent.getServiceSignal().getCorrelationIdentifier(),
				cell);
	}
	
	/**
	 * 
	 * @return OrchestraLink mit Referenzen auf uebergebenen Prozess  
	 */
	public static OrchestraLink createOrchestraLink(ProcessInstance processInstance)
	{ 
		return createOrchestraLink(processInstance.getRootToken());
	}	
	
	/**
	 * Versucht die ActivityID aus dem link zu extrahieren
	 * 
	 * @param orchLink : der OrchestraLink aus dem die ActivityID extrahiert werden soll
	 * @return ActivityID, oder -1 falls der Link nicht auf ein ProcessModell zeigt
	 */
	public static int getActivityID(OrchestraLink orchLink)
	{
		if(!"ProcessModell".equals(orchLink.getRefType()))
			return -1;
		// Only the reference type is checked. A missing or non-numeric activity addition throws
		// NumberFormatException.
		return Integer.parseInt(orchLink.getAdditional(OrchestraLinkFactory.EXT_PARAM_ACTIVITY));
	}
	
	/**
	 * Prueft ob der uebergebene link auf einen Prozess zeigt
	 * 
	 * @return Rueckgabe TRUE: falls der Link auf einen Prozess zeigt und fuer den publish Mechanismus nutzbar ist. FALSE sonst
	 * @throws EpiBaseException
	 */
	public static boolean canPublishToOwnerProcess(OrchestraLink orchestraLink) throws EpiBaseException
	{
		if(orchestraLink==null)
			return false;
		
		if(!"ProcessModell".equals(orchestraLink.getRefType())){
			return false;
		}
			
		// A TokenReference source object is enough. Otherwise the token addition must be present.
		if(orchestraLink.getSourceObject() instanceof TokenReference){
			return true;
		}else{
			if (orchestraLink.getAdditional(EXT_PARAM_TOKEN)==null)
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Ermittelt die TokenReference über den im Link vorhandenen Identifier
	 * 
	 * @return TokenReference wenn vorhanden, NULL sonst...
	 * @throws EpiBaseException
	 */
	public static TokenReference createFromLink(OrchestraLink orchestraLink) throws EpiBaseException{

		if(orchestraLink==null)
			return null;
		
		// Unlike canPublishToOwnerProcess, a TokenReference source object is returned before the
		// reference type is checked.
		if(orchestraLink.getSourceObject() instanceof TokenReference){
			return (TokenReference) orchestraLink.getSourceObject();
		}else{
			if(!"ProcessModell".equals(orchestraLink.getRefType())){
				return null;
			}
			
			if (orchestraLink.getAdditional(EXT_PARAM_TOKEN)==null)
			{
				return null;
			}
		}

		ProcessEngine processEngine = ServiceRegistry.getServiceInstance("ProcessEngine",ProcessEngine.class);
		// The token is resolved through the ProcessEngine from the instance identifier and the
		// token addition.
		return processEngine.createTokenReferenceFromExtID(
						orchestraLink.getInstanceIdent(),
						orchestraLink.getAdditional(EXT_PARAM_TOKEN)
				);
	}
	
	/**
	 * Erstellung eines neuen Links für den übergebenen Prozesstoken.
	 * 
	 * @return orchestraLink
	 */
    public static OrchestraLink createOrchestraLink(ProcessToken processToken) {
    	Reference<ProcessModell> reference = processToken.getProcessModellReference();
		OrchestraLink link = new OrchestraLink(
				reference.getProcessScenarioID(),
				reference.getTypeName(),
				reference.getID(),
				processToken.getProcessInstance().getProcessIdentifier(),
				BaseNodeData.getUniqueCellName());
		TokenReference tokenReference = processToken.getTokenReference();
		link.setSourceObject(tokenReference);
		// The token and activity additions are what createFromLink and getActivityID read back.
		link.addAddition(EXT_PARAM_TOKEN, tokenReference.getUniqueIdentifier());
		link.addAddition(EXT_PARAM_ACTIVITY, processToken.getCurrentState().getFlowObject().getIdentifier());
		
		return link;
	}
}
