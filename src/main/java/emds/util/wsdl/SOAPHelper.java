/*
 * Connects SOAP headers to the service model during import. prepareSoapHeader resolves each
 * declared header against the WSDL composition and swaps it for an OrchestraSOAPHeader that
 * carries a parameter. adjustMethodBinding later reads those parameters, adds HTTP header and
 * attachment parameters, and puts them all on a derived service interface that extends the
 * original operation. The second step casts headers, so the first must have run.
 */
package emds.util.wsdl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.service.MethodBinding;
import emds.epi.decl.service.OrchestraSOAPHeader;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

public class SOAPHelper {
	
	/**
	 * A null list is skipped. For each header, the message is looked up by QName and the part by
	 * name, and the builder turns the part into a parameter with the given usage. The header's
	 * fields are then copied to the new object.
	 */
	static void prepareSoapHeader(ServiceBuilder serviceBuilder, List<SOAPHeader> header, UsagePattern pattern) throws EpiBaseException {
		if (header == null) {
			return;
		}
		List<OrchestraSOAPHeader> newList = new ArrayList<OrchestraSOAPHeader>();
		WSDLComposition comp = serviceBuilder.getComposition();
		if (header != null && header.size() > 0) {
			for (SOAPHeader h : header) {
				WSDLMessage msg = comp.lookupMessage(h.getMessage());
				WSDLPart part = msg.lookupPart(h.getPart());
				Parameter p = serviceBuilder.preparePart(part, pattern);
				OrchestraSOAPHeader sh = new OrchestraSOAPHeader();
				sh.setParam(p);
				sh.setEncodingStyle(h.getEncodingStyle());
				sh.setMessage(h.getMessage());
				sh.setNamespaceURI(h.getNamespaceURI());
				sh.setPart(h.getPart());
				sh.setUse(h.getUse());
				newList.add(sh);
			}			
			// The list is refilled in place rather than replaced, so the method binding that owns
			// it sees the converted headers without a setter call.
			header.clear();
			header.addAll(newList);
		}
	}
	
	/**
	 * The usage argument is unused, and each parameter keeps the usage it received when it was
	 * prepared.
	 */
	private static void adjustHeaderFields(List<SOAPHeader> header, List<Parameter> params, UsagePattern usage) {
		if (header == null)
			return;
		for (SOAPHeader soapHeader : header) {
			OrchestraSOAPHeader orhHeader = (OrchestraSOAPHeader)soapHeader;
			params.add(orhHeader.getParam());
		}
	}
	
	/**
	 * Collects extra parameters in this order: HTTP header parameters, input header parameters,
	 * output header parameters, then attachments. For example, with provideHttpHeaders set and one
	 * input header, two parameters result.
	 */
	public static ServiceInterface adjustMethodBinding(final ProcessScenario scenario, final MethodBinding methodBinding, boolean isForcePersist) throws EpiBaseException {
		ServiceInterface sif = scenario.load(methodBinding.getServiceOperation());
		SOAPMethodBinding smb = (SOAPMethodBinding)methodBinding.getProtocollData();

		List<Parameter> params = new ArrayList<Parameter>();
		setMimeHeaders(smb, params);
		adjustHeaderFields(smb.getInputHeader(), params, UsagePattern.INPUT);
		adjustHeaderFields(smb.getOutputHeader(), params, UsagePattern.OUTPUT);
		
		if (smb.isUseAttachments()) {
			params.add(new Parameter("attachements", PropertyTypes.MESSAGELIST, UsagePattern.IN_OUT));
		}
		// Any extra parameter forces a store. If the loaded operation is not yet an extension, a
		// new auto-deletable interface with the same name and pattern is created to extend it, the
		// binding is repointed to it, and the old operation is kept as the origin. Later calls
		// load that extension and create nothing.
		if (params.size()>0) {
			isForcePersist = true;
			if (sif.getExtendedInterface() == null) {
				ServiceInterface psif = scenario.create(ServiceInterface.class);				
				methodBinding.setOriginOperation(methodBinding.getServiceOperation());
				psif.setName(sif.getName());
				psif.setAutoDeleteFlag(true);
				psif.setExchangePattern(sif.getExchangePattern());
				psif.setExtendedInterface(methodBinding.getServiceOperation());
				psif.setExtendedNamePrefix(SOAPConstants.EXTENDED_NAME_PREFIX);
				methodBinding.setServiceOperation(psif.getReference());
				scenario.store(psif);
				sif = psif;				
			}
		}
		// On an extension the parameter list is replaced, even by an empty list. The interface is
		// stored only when the call forced it or parameters were found.
		if (sif.getExtendedInterface() != null) {
			sif.setParameter(params);
			if (isForcePersist)
				scenario.store(sif);						
		}
		return (sif.getExtendedInterface() != null)?sif:null;
	}

	/**
	 * With both flags set this adds two parameters named httpHeader, one for input and one for
	 * output.
	 */
	private static void setMimeHeaders(SOAPMethodBinding smb, List<Parameter> params) {
		boolean provideMime = smb.isProvideHttpHeaders();
		if (provideMime) {
			Parameter p = new Parameter("httpHeader", PropertyTypes.ANY, UsagePattern.INPUT);
			params.add(p);
		}
		boolean recordMime = smb.isRecordHttpHeaders();
		if (recordMime) {
			Parameter p = new Parameter("httpHeader", PropertyTypes.ANY, UsagePattern.OUTPUT);
			params.add(p);
		}
	}

}
