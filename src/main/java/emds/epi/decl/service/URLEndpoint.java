/*
 * Describes a SOAP endpoint reached through a referenced URL entry, with optional user
 * credentials, an integer auth mode, and HTTP and WS-Security configuration objects. The two
 * configuration objects stay null until initWithDefaults or the setters supply them. The two
 * reference-collecting overrides feed callers: getReferenceElements contributes the URL reference,
 * and getNamedReferences contributes the credential references held directly and inside the HTTP
 * configuration.
 */
package emds.epi.decl.service;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.util.communication.HttpConfig;
import emds.util.communication.WssOrchestraConfiguration;
import emds.util.wsdl.BindingType;

import java.util.List;

public class URLEndpoint extends Endpoint {
	static final BindingType[] SUPPORTED_TYPES = new BindingType[] {BindingType.SoapBinding};
	
	private Reference<URLData> urlReference;
	private NamedReference<Credential> userCredentials;
	private int authMode;
	
	private HttpConfig httpConfig;
	private WssOrchestraConfiguration wssConfig;
	
	public URLEndpoint() {
		super(SUPPORTED_TYPES);
	}
	
	/**
	 * Replaces both configurations with fresh instances filled with defaults; calling it after
	 * setHttpConfig or setWssConfig discards the values set there.
	 */
	public void initWithDefaults() {
		httpConfig = new HttpConfig();
		httpConfig.initWithDefaults();
		
		wssConfig = new WssOrchestraConfiguration();
		wssConfig.initWithDefaults();
	}
	
	public Reference<URLData> getUrlReference() {
		return urlReference;
	}
	public void setUrlReference(Reference<URLData> urlReference) {
		this.urlReference = urlReference;
	}
	public NamedReference<Credential> getUserCredentials() {
		return userCredentials;
	}
	public void setUserCredentials(NamedReference<Credential> userCredentials) {
		this.userCredentials = userCredentials;
	}
	public int getAuthMode() {
		return authMode;
	}
	public void setAuthMode(int authMode) {
		this.authMode = authMode;
	}

	public HttpConfig getHttpConfig() {
		return httpConfig;
	}
	public void setHttpConfig(HttpConfig httpConfig) {
		this.httpConfig = httpConfig;
	}
	public WssOrchestraConfiguration getWssConfig() {
		return wssConfig;
	}
	public void setWssConfig(WssOrchestraConfiguration wssConfig) {
		this.wssConfig = wssConfig;
	}
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		referenceList.add(urlReference);
	}
	
	@Override
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		// The endpoint's own user credentials come first, ahead of those held by the HTTP
		// configuration; if both point to the same reference, it is added twice.
		if(userCredentials != null) {
			referenceList.add(userCredentials);
		}
		
		// Only the HTTP configuration is searched, and wssConfig contributes nothing here. Each of
		// its three credential references is added only when non-null, in the order user
		// credentials, trusted server, trusted signer.
		if(httpConfig != null) {
			NamedReference<Credential> userCredentialsTmp = httpConfig.getUserCredentials();
			NamedReference<Credential> trustedServerTmp = httpConfig.getTrustedServer();
			NamedReference<Credential> trustedSignerTmp = httpConfig.getTrustedSigner();
			if(userCredentialsTmp != null) {
				referenceList.add(userCredentialsTmp);
			}
			
			if(trustedServerTmp != null) {
				referenceList.add(trustedServerTmp);
			}
			
			if(trustedSignerTmp != null) {
				referenceList.add(trustedSignerTmp);
			}
			
			
		}
		
	}
	
}
