/*
 * Holds the string constants used in SOAP binding descriptions, plus static helpers that fill SOAP
 * bindings, method bindings, bodies and headers with defaults. Those defaults are HTTP transport,
 * document style, and literal use with the SOAP encoding style. updateMethodBinding aligns a
 * method binding's bodies and header lists with the operation's exchange pattern. The
 * method-binding initializer reuses it, so new and edited bindings follow one rule.
 */
package emds.util.wsdl;

import emds.epi.decl.modell.ServiceInterface;

import java.util.ArrayList;

import javax.xml.namespace.QName;

public class SOAPConstants {
	public static final String STYLE_DOCUMENT = "document";

	public static final String STYLE_RPC = "rpc";

	public static final String[] STYLES = new String[] { STYLE_RPC,
			STYLE_DOCUMENT };

	public static final String TRANSPORT_HTTP = "http://schemas.xmlsoap.org/soap/http";

	public static final String USE_LITERAL = "literal";

	public static final String USE_ENCODED = "encoded";

	public static final String[] USES = new String[] { USE_LITERAL,
			USE_ENCODED };

	public static final String ENCODING_STYLE_XML_SCHEMA = "http://schemas.xmlsoap.org/soap/encoding/";
	
	public static final String SOAP_VERSION_1_1 = "Soap 1.1";
	public static final String SOAP_VERSION_1_1_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String SOAP_VERSION_1_1_PX = "soap11";
	
	public static final String SOAP_VERSION_1_2 = "Soap 1.2";
	public static final String SOAP_VERSION_1_2_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";
	public static final String SOAP_VERSION_1_2_PX = "soap12";
	
	/**
	 * Prefix set on the derived service interfaces that SOAPHelper creates for header and
	 * attachment parameters.
	 */
	public static final String EXTENDED_NAME_PREFIX = "soap_";
	
	public static SOAPBinding initWithDefaults(SOAPBinding binding)  {
		binding.setTransport(TRANSPORT_HTTP);
		binding.setDefaultStyle(STYLE_DOCUMENT);
		return binding;
	}
	
	/**
	 * Only the local part is used: a QName with namespace "urn:x" and local part "Order" yields
	 * "Order".
	 */
	public static String makeURLFromQName(QName name) {
		return name.getLocalPart();
	}

	/**
	 * Existing bodies and header lists are kept, so repeated calls only fill gaps or remove the
	 * side the pattern does not use. A pattern with no case here leaves the binding unchanged.
	 */
	public static void updateMethodBinding(SOAPMethodBinding binding, ServiceInterface serviceInterface) {
		switch (serviceInterface.getExchangePattern()) {
		case SOLICIT_RESPONSE:
		case REQUEST_RESPONSE:
			if (binding.getOutput() == null) {
				binding.setOutput(SOAPConstants.initWithDefaults(new SOAPBody(), serviceInterface));
			}
			if (binding.getOutputHeader() == null) {
				binding.setOutputHeader(new ArrayList<SOAPHeader>());
			}
			if (binding.getInput() == null) {
				binding.setInput(SOAPConstants.initWithDefaults(new SOAPBody(), serviceInterface));				
			}
			if (binding.getInputHeader() == null) {
				binding.setInputHeader(new ArrayList<SOAPHeader>());					
			}
			break;
		// One-way input: the output side is removed and only the input body is ensured. The input
		// header list is not created in this case.
		case REQUEST:
			binding.setOutput(null);
			binding.setOutputHeader(null);
			if (binding.getInput() == null) {
				binding.setInput(SOAPConstants.initWithDefaults(new SOAPBody(), serviceInterface));				
			}
			break;
		// Output only: the input side is removed, and the output body and output header list are
		// ensured.
		case NOTIFY:
			binding.setInput(null);
			binding.setInputHeader(null);
			if (binding.getOutput() == null) {
				binding.setOutput(SOAPConstants.initWithDefaults(new SOAPBody(), serviceInterface));				
			}
			if (binding.getOutputHeader() == null) {
				binding.setOutputHeader(new ArrayList<SOAPHeader>());
			}
			break;
		}
	}
	
	/**
	 * The SOAP action defaults to the operation name, and the bodies are then set up for the
	 * exchange pattern.
	 */
	public static SOAPMethodBinding initWithDefaults(SOAPMethodBinding binding, ServiceInterface serviceInterface)  {
		binding.setSoapAction(serviceInterface.getName());
		binding.setStyle(STYLE_DOCUMENT);
		updateMethodBinding(binding, serviceInterface);		
		return binding;
	}
	
	/**
	 * The service interface argument is not used, so every body gets the same literal defaults.
	 */
	public static SOAPBody initWithDefaults(SOAPBody body, ServiceInterface serviceInterface) {
		body.setEncodingStyle(ENCODING_STYLE_XML_SCHEMA);
		body.setUse(USE_LITERAL);
		return body;
	}
	
	public static SOAPHeader initWithDefaults(SOAPHeader body, ServiceInterface serviceInterface) {
		body.setEncodingStyle(ENCODING_STYLE_XML_SCHEMA);
		body.setUse(USE_LITERAL);
		return body;
	}
}
