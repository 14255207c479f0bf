/*
 * Decorated factory whose base socket factory comes from a client SSLContext that SSLHelper builds
 * from a client identity, a trustee, a list of certificate checks and the accepted-issuers flag.
 * The cipher array goes to the decorator. The second constructor also sets a protocol name on the
 * helper first.
 */
package emds.util.ssl;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.util.LogHelper;

import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class OrchestraSSLSocketFactory extends DecoratedSSLSocketFactory {
	
	/**
	 * Builds a factory with only the trustee stored in the current runtime context, which may be
	 * null. It has no identity, no checks, no cipher restriction and no truststore issuers. Any
	 * failure is logged and null is returned instead of a factory.
	 */
	public static SocketFactory getDefault(){
		try{
			boolean useTruststore = false;
			return new OrchestraSSLSocketFactory(null, OrchestraX509TrustManager.getContextTrustee(), null, null, useTruststore);
		}
		catch(Exception e){
			LogHelper.logError("failed to build orchestra ssl socket factory", e);
			return null;
		}
	}

	public OrchestraSSLSocketFactory(
			NamedReference<Credential> clientIdentity, 
			NamedReference<Credential> trustee, 
			List<CertificateCheck> certificateChecks, 
			String[] cipherArray,  
			boolean sendAcceptedIssuers) throws Exception {
		
		super(cipherArray);
		
		SSLHelper contextBuilder = new SSLHelper();
		SSLContext context = contextBuilder.createClientContext(clientIdentity, trustee, certificateChecks, sendAcceptedIssuers);
		super.setBaseSocketFactory(context.getSocketFactory());
	}
	
	public OrchestraSSLSocketFactory(
			SecurityProtocol protocol,
			NamedReference<Credential> clientIdentity, 
			NamedReference<Credential> trustee, 
			List<CertificateCheck> certificateChecks, 
			String[] cipherArray,  
			boolean sendAcceptedIssuers) throws Exception {
		
		super(cipherArray);
		
		SSLHelper contextBuilder = new SSLHelper();
		// Set before createClientContext runs, so the protocol choice is in place when the context
		// is built.
		contextBuilder.setProtocol(protocol.getProtocolName());
		SSLContext context = contextBuilder.createClientContext(clientIdentity, trustee, certificateChecks, sendAcceptedIssuers);
		super.setBaseSocketFactory(context.getSocketFactory());
	}
}
