/*
 * Implements the SOAP variant of a service binding handler. It creates and updates URL-based
 * endpoints, builds the SOAP port address written into generated WSDL, and creates, imports and
 * exports SOAP method bindings. Endpoint URLs live in separate URLData entries of a process
 * scenario, and endpoints hold only a reference to them, so an update loads or creates the entry,
 * sets the URL and stores it. Import first turns a binding's header lists into OrchestraSOAPHeader
 * objects that carry parameters. Export depends on that step, because it casts every header to
 * that type.
 */
package emds.util.wsdl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.service.Binding;
import emds.epi.decl.service.Endpoint;
import emds.epi.decl.service.EndpointImpl;
import emds.epi.decl.service.HttpEndpointImpl;
import emds.epi.decl.service.MethodBinding;
import emds.epi.decl.service.OrchestraSOAPHeader;
import emds.epi.decl.service.Port;
import emds.epi.decl.service.PortImpl;
import emds.epi.decl.service.URLEndpoint;
import emds.util.LogHelper;
import emds.util.type.Parameter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class SOAPBindingHandler implements ServiceBindingHandler {

	@Override
	public BindingType getBindingType() {
		return BindingType.SoapBinding;
	}

	/**
	 * Ignores both arguments and returns a URL endpoint set to its defaults.
	 */
	@Override
	public Endpoint createEndpointFromImpl(PortImpl portImpl, ServiceProvider cont) {
		URLEndpoint urlEnd = new URLEndpoint();
		urlEnd.initWithDefaults();
		return urlEnd;
	}

	/**
	 * Builds a default URL endpoint and then links it to the WSDL port's address through the
	 * update method below.
	 */
	@Override
	public Endpoint createEndpointFromWSDL(WSDLPort wsdlPort, ProcessScenario activeScenario) throws EpiBaseException {
		URLEndpoint urlEnd = new URLEndpoint();
		urlEnd.initWithDefaults();		
		updateEndpointFromWSDL(wsdlPort, urlEnd, activeScenario);
		return urlEnd;
	}

	/**
	 * Loads the URLData the endpoint already points to, or creates a new auto-deletable entry
	 * named after the WSDL port, then copies the port's service URL into it. Both casts expect the
	 * SOAP port data and a URL endpoint.
	 */
	@Override
	public void updateEndpointFromWSDL(WSDLPort wsdlPort, Endpoint curEndpoint, ProcessScenario activeScenario)
			throws EpiBaseException {
		SOAPPortData portData = (SOAPPortData) wsdlPort.getPortData();		
		URLEndpoint urlEnd = (URLEndpoint)curEndpoint;
		URLData urlData = null;
		if (urlEnd.getUrlReference() != null) {
			urlData = activeScenario.load(urlEnd.getUrlReference());
		} else {
			urlData = activeScenario.create(URLData.class);
			urlData.setAutoDeleteFlag(true);
			urlData.setEntryTypeName("Uniform resource locator");
			urlData.setName(wsdlPort.getName());
		}
		String serviceUrl = portData.getServiceURL();
		try {
			urlData.setUrl(new URL(serviceUrl));
		} catch (MalformedURLException e) {
			LogHelper.logError("malformed WSDL url", e);
			return;
		}
		// Setting the reference and then storing the entry links the endpoint to the persisted
		// URL.
		urlEnd.setUrlReference((Reference) urlData.getReference());
		activeScenario.store(urlData);
	}

	@Override
	public ProtocollPortData createWSDLEndpointInfo(ServiceProvider serviceProvider, PortImpl portImpl) {
		HttpEndpointImpl endpoint = (HttpEndpointImpl) portImpl.getEndpointImpl();
		String portType = "http:";
		if (endpoint.isWantSecurePort()) {
			portType  = "https:";
		}
		if (endpoint.isOverwriteBasePath()) {
			return new SOAPPortData(portType+"//localhost:<port>/"+endpoint.getUserBasePath()+"/");
		} else {
			return new SOAPPortData(portType+"//localhost:<port>/Orchestra" 
						+ "/" + serviceProvider.getProcessScenarioID() 
						+ "/" + serviceProvider.getID() 
						+ "/" + portImpl.getPortName()
						+ "/" + serviceProvider.getName());
		}
	}

	/**
	 * Reads the real address back by loading the URLData that the endpoint references, from the
	 * declaration's scenario, through the registered PersistenceService. Returns null when the
	 * endpoint has no URL reference.
	 */
	@Override
	public ProtocollPortData createWSDLEndpointInfo(ServiceDeclaration cont, Port port) throws EpiBaseException {
		PersistenceService entityService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		URLEndpoint endpoint = (URLEndpoint) port.getEndpoint();
		if (endpoint.getUrlReference() == null)
			return null;
		ProcessScenarioReader reader = entityService.getProcessScenario(cont.getProcessScenarioID());
		URLData urlData = reader.load(endpoint.getUrlReference());
		return new SOAPPortData(urlData.getUrl().toExternalForm());
	}

	@Override
	public Endpoint createDefaultEndpoint(Port port) {
		URLEndpoint urlEnd = new URLEndpoint();
		urlEnd.initWithDefaults();		
		return urlEnd;
	}

	@Override
	public EndpointImpl createDefaultEndpointImpl(PortImpl portImpl) {
		return new HttpEndpointImpl();
	}
	
	@Override
	public MethodBindingSpecific createMethodBinding(ServiceInterface operation) {
		return SOAPConstants.initWithDefaults(new SOAPMethodBinding(), operation);
	}
	
	@Override
	public void updateMethodBinding(ServiceInterface operation, MethodBinding methodBinding) {
		SOAPConstants.updateMethodBinding((SOAPMethodBinding)methodBinding.getProtocollData(), operation);
	}

	/**
	 * Header preparation must run before adjustMethodBinding, because that method casts every
	 * header to OrchestraSOAPHeader and reads its parameter.
	 */
	@Override
	public void importMethodBinding(ProcessScenario scenario, ServiceBuilder serviceBuilder, MethodBinding methodBinding) throws EpiBaseException {
		SOAPMethodBinding smb = (SOAPMethodBinding)methodBinding.getProtocollData();
		SOAPHelper.prepareSoapHeader(serviceBuilder, smb.getInputHeader(), Parameter.UsagePattern.INPUT);
		SOAPHelper.prepareSoapHeader(serviceBuilder, smb.getOutputHeader(), Parameter.UsagePattern.OUTPUT);
		SOAPHelper.adjustMethodBinding(scenario, methodBinding, true);
	}
	
	/**
	 * Gives every header the same message name and collects their parameters into one WSDL
	 * message. For example, operation "getOrder" with suffix "HdrInput" yields message
	 * "getOrderHdrInput". A null or empty list adds nothing.
	 */
	public void exportSOAPHeader(List<SOAPHeader> headerList, WSDLBuilder builder, String targetNamespace, WSDLMethodBinding mb, String suffix) throws EpiBaseException {
		if (headerList == null || headerList.size() == 0)
			return;
		if (headerList.size() > 0) {
			List<Parameter> params = new ArrayList<Parameter>();
			QName msgName = new QName(targetNamespace, mb.getOperationName()+suffix);
			for (SOAPHeader header : headerList) {
				OrchestraSOAPHeader orcHeader = (OrchestraSOAPHeader)header;
				orcHeader.setMessage(msgName);
				params.add(orcHeader.getParam());
			}
			List<WSDLPart> parts = builder.convertParameters(params);
			WSDLMessage msg = new WSDLMessage(new QName(targetNamespace, mb.getOperationName()+suffix), parts);
			builder.getWSDLComposition().add(msg);
		}
	}
	
	/**
	 * Writes one header message per direction, using the suffixes "HdrInput" and "HdrOutput".
	 */
	public void exportMethodBinding(final ProcessScenarioReader scenario, final WSDLBuilder builder, final String targetNamespace, WSDLMethodBinding mb) throws EpiBaseException {
		SOAPMethodBinding smb = (SOAPMethodBinding)mb.getProtocollData();
		exportSOAPHeader(smb.getInputHeader(), builder, targetNamespace, mb, "HdrInput");
		exportSOAPHeader(smb.getOutputHeader(), builder, targetNamespace, mb, "HdrOutput");
	}

	/**
	 * The binding's namespace URI becomes the target namespace of every header message of its
	 * operations.
	 */
	@Override
	public void exportBinding(ProcessScenarioReader scenario, WSDLBuilder builder, WSDLBinding binding) throws EpiBaseException {
		for (WSDLMethodBinding mb : binding.getMethodBindings()) {
			exportMethodBinding(scenario, builder, binding.getName().getNamespaceURI(), mb);
		}
	}

	/**
	 * The generic binding is ignored, and the result is a SOAP binding with HTTP transport and
	 * document style.
	 */
	@Override
	public BindingSpecific createBinding(Binding binding) {
		return SOAPConstants.initWithDefaults(new SOAPBinding());
	}
}
