/*
 * JSSE trust manager that authenticates a peer by running a list of CertificateCheck objects over
 * the presented chain; for servers it also asks SecurityService whether the chain matches a
 * trustee credential. The trustee comes from the constructor or, when that is null, from the
 * active RuntimeContext where assignContextTrustee stored it. Failures caught as EpiBaseException
 * are logged, published as an ERROR system event in a separate runtime context, and rethrown as
 * CertificateException to abort the handshake. getAcceptedIssuers reads the truststore only when
 * the constructor flag was true.
 */
package emds.util.ssl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.TrustStoreService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.EventHelper;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Trust manager that runs the configured certificate checks.
 * Trust managers are used by tls to authenticate peers. */
public class OrchestraX509TrustManager implements X509TrustManager {

	private static Logger logger=LoggerFactory.getLogger("emds.runtime.security");
	/**
	 * Key under which assignContextTrustee and getContextTrustee share the trustee in the
	 * RuntimeContext.
	 */
	public static final String RUNTIME_CONTEXT_TRUSTEE = "AuthSSLX509TrustManager.Trustee";
	private NamedReference<Credential> defaultTrustee;
	/**
	 * Set only through setCertificateCheck; while it is null, checkCertificateTrusted skips all
	 * checks.
	 */
	private List<CertificateCheck> certificateChecks;
	private final X509Certificate[] EMPTY_ISSUERS = new X509Certificate[0];
	/**
	 * Copied from the sendAcceptedIssuers constructor argument; it decides whether
	 * getAcceptedIssuers queries the TrustStoreService.
	 */
	private boolean enforceTruststore;
	
	public OrchestraX509TrustManager(NamedReference<Credential> trustee, boolean sendAcceptedIssuers) {
		this.defaultTrustee=trustee;
		this.enforceTruststore=sendAcceptedIssuers;
	}

	/**
	 * For checkServerTrusted to use this trustee on a manager without a default trustee, it must
	 * be stored in the context before the handshake.
	 */
	public static void assignContextTrustee(NamedReference<Credential> trustee) {
		RuntimeContext runtimeContext = RuntimeContext.obtainContext();
		runtimeContext.addContextObject(RUNTIME_CONTEXT_TRUSTEE, trustee);
	}

	/**
	 * Returns null both when no RuntimeContext is active and when no trustee has been assigned, so
	 * callers cannot tell these cases apart.
	 */
	public static NamedReference<Credential> getContextTrustee() throws EpiBaseException {
		if (!RuntimeContext.isActive()) {
			return null;
		}
		RuntimeContext runtimeContext  = RuntimeContext.obtainContext();
		if (!runtimeContext.containsContextObject(RUNTIME_CONTEXT_TRUSTEE)) {
			return null;
		}
		return (NamedReference) runtimeContext.getContextObject(RUNTIME_CONTEXT_TRUSTEE, NamedReference.class);
	}

	public void setCertificateCheck(List<CertificateCheck> certificateChecks) {
		this.certificateChecks=certificateChecks;
	}

	/**
	 * Checks run in list order on a List copy of the array; the first one that throws stops the
	 * rest, and its exception propagates. A null or empty check list accepts any chain, an empty
	 * one included.
	 */
	public void checkCertificateTrusted(X509Certificate[] chain, String authType) throws CertificateCheckException {
		logger.info("checking certificate chain with {} certificates.", chain.length);
		if(this.certificateChecks==null)
			return;
		List<X509Certificate> chainList = new ArrayList<X509Certificate>();
		for(X509Certificate cert:chain){
			chainList.add(cert);
		}
		for(CertificateCheck check:this.certificateChecks){
			check.check(chainList, authType);
		}
	}
	
	@Deprecated
	private NamedReference<Credential> getTrustee() throws EpiBaseException {
		if (RuntimeContext.isActive() && defaultTrustee==null) {
			return getContextTrustee();
		}
		return defaultTrustee;
	}

	/**
	 * Runs in its own runtime context from createContext(true): it publishes an ERROR event naming
	 * the method and the leaf subject, with the throwable attached when given, then commits. An
	 * exception inside the try rolls the context back instead of propagating, and the handle is
	 * closed in every case.
	 */
	private static void publishAuthenticationEvent(String method, X509Certificate[] certificates, Throwable e) {
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);

		EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();
		SystemEvent tokenEvent;
		String description = null;
		
		try {
			description = String.format("%1$s: Authentication failed for certificate [%2$s]", 
					method, certificates[0].getSubjectDN().toString());

			tokenEvent= new SystemEvent(
					EventType.ERROR, 
					EventSource.COMMUNICATION_ENGINE, 
					EventAction.UNDEFINED, 
					description, 
					null, 
					(e!=null? EventHelper.createFromThrowable("OchestraX509TrustManager", e) : null));
			
			eventClient.publishEventEnforced(tokenEvent);
			
			try {
				contextHandle.commit();
			}
			catch (EpiBaseException e1) {
			}
		}
		catch(Exception adapterException) {
			contextHandle.rollback();
		} 
		finally {
			contextHandle.close();
		}
	}
	
	/** Checks if the client's certificate chain is trusted */
	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		// Read before the try, so an empty array fails with ArrayIndexOutOfBoundsException instead
		// of a logged, published CertificateException.
		String certificateInfo = certificates[0].getSubjectDN().toString();
		logger.info("Checking if client certificate is trusted: {}", certificateInfo);
		try {
			checkCertificateTrusted(certificates, authType);
		}
		catch (EpiBaseException e) {
			logger.error("Could not authenticate client with certificate: " + certificateInfo, e);
			publishAuthenticationEvent("checkClientTrusted", certificates, e);
			throw new CertificateException("Authentication failed", e);
		}
	}

	/** Checks if the server's certificate chain is trusted */
	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		try {
			// run the configured checks on the chain, e.g. validity or signature tests
			checkCertificateTrusted(certificates, authType);
			// check if the chain authenticates against the trustee
			NamedReference<Credential> trustee=getTrustee();
			if(trustee!=null) {
				logger.info("Checking if server certificate is trusted: {}", certificates[0].getSubjectDN());
				SecurityService security = (SecurityService) ServiceRegistry
						.getServiceInstance("SecurityService", SecurityService.class);
				// A false result is thrown as CertificateException directly. That is not an
				// EpiBaseException, so it bypasses the catch below: this rejection is logged but
				// publishes no event.
				if(!security.checkAuthentication(trustee, AuthenticationType.CLIENT_CERTIFICATE, certificates)) {
					logger.error("Server couldn't be authenticated by orchestra {}", trustee.getUniqueName());
					throw new CertificateException("Server couldn't be authenticated by orchestra");
				}
			}
		}
		catch (EpiBaseException e) {
			logger.error("Authentication failed", e);
			publishAuthenticationEvent("checkServerTrusted", certificates, e);
			throw new CertificateException("Authentication failed", e);
		}
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// When the truststore is not enforced, an empty array is returned, not null; with
		// enforcement, the result is whatever the TrustStoreService returns.
		X509Certificate[] acceptedIssuers=EMPTY_ISSUERS;
		if(enforceTruststore){
			TrustStoreService trustStoreService = (TrustStoreService)ServiceRegistry.getServiceInstance("TrustStoreService", TrustStoreService.class);
			acceptedIssuers = trustStoreService.getAcceptedIssuersFromTrustStore();
		}
		else{
			logger.info("Using empty list of accepted issuers. All issuers are considered as trusted.");
		}
		return acceptedIssuers;
	}
	

}
