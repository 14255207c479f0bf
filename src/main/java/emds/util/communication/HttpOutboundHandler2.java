/*
 * Configures an Apache HttpClientBuilder from an HttpConfig and a landscape URLData entry, instead
 * of performing the call itself. initialize must run first: it stores the config and, in
 * certificate mode, gathers certificate checks and the cipher list. prepareAuthenticationAndProxy
 * then uses that state to set the SSL socket factory for HTTPS targets, a credentials provider for
 * password and proxy logins, the proxy host, and optional preemptive Basic headers.
 */
package emds.util.communication;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.util.Base64;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.CertificateChainCheck;
import emds.util.ssl.CertificateCheck;
import emds.util.ssl.CertificateExpirationCheck;
import emds.util.ssl.CheckIssuerByTrustStore;
import emds.util.ssl.CheckTrustedSigner;
import emds.util.ssl.SSLHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

public class HttpOutboundHandler2
{
	private List<CertificateCheck> certChecks = new ArrayList<CertificateCheck>();
	/**
	 * Null keeps the socket's default cipher suites; only certificate mode with cipher checking
	 * fills it.
	 */
	private String[] supportedCipherSuites = null;
	private HttpConfig httpConfig;
	
    public HttpOutboundHandler2() 
    {
    }

    public void initialize(HttpConfig httpConfig) 
    {
        this.httpConfig = httpConfig;
        
        if (HttpAuthMode.AUTH_CERTIFICATE == httpConfig.getAuthMode()) 
        {
            if (httpConfig.isCheckValidity()) 
            {
                certChecks.add(new CertificateExpirationCheck());
            }
            if (httpConfig.isCheckCertChain()) 
            {
                certChecks.add(new CertificateChainCheck());
            }
            if (httpConfig.isCheckCiphers()) 
            {
                // Example: "A,B" becomes {"A", "B"}; entries are passed on untrimmed, so "A, B"
                // yields " B".
                supportedCipherSuites = httpConfig.getCiphers().split(",");
            }
            if (httpConfig.isCheckTrustedSigner()) 
            {
                certChecks.add(new CheckTrustedSigner(httpConfig.getTrustedSigner()));
            }
            if (httpConfig.isCheckSignersAgainstTrustStore()) 
            {
                certChecks.add(new CheckIssuerByTrustStore());
            }
        }
    }
	
    
    
    /**
     * Everything is applied to the given builder; headers and credentials gathered along the way
     * are set on it only at the end.
     */
    public void prepareAuthenticationAndProxy(HttpClientBuilder httpClientBuilder, URLData urlData) throws EpiBaseException
    {
    	List<Header> defaultHeaders = new ArrayList<Header>();
    	
    	URL url = urlData.getUrl();
    	
    	String protocol = url.getProtocol();
        boolean isHttps = "https".equals(protocol);
        
    	if(isHttps)
        {
        	// Outside certificate mode the SSL context gets no client identity and no trust-store
        	// check, but still receives the trusted-server setting.
        	boolean useTruststore = false;
        	NamedReference<Credential> clientIdentity = null;
        	if (HttpAuthMode.AUTH_CERTIFICATE == httpConfig.getAuthMode())
        	{
        		useTruststore = httpConfig.isCheckSignersAgainstTrustStore();
        		clientIdentity = httpConfig.getUserCredentials();
        	}
        	
        	SSLHelper sslContextBuilder = new SSLHelper();
        	
        	try
			{
        		SSLContext sslContext = sslContextBuilder.createClientContext(clientIdentity, httpConfig.getTrustedServer(), certChecks, useTruststore);
        		String[] supportedProtocols = null;
				// A null protocol list keeps the socket's enabled protocols, and the default
				// verifier checks the server host name.
				LayeredConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, supportedProtocols, supportedCipherSuites, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
				httpClientBuilder.setSSLSocketFactory(sslSocketFactory);
			}
			catch (Exception e)
			{
				// Wraps any SSL setup failure, including failures from SSLHelper, with a fixed,
				// non-localized message.
				throw new TechnicalException("Failed to configure HTTPS authentication", e, false);
			}
        }
    	
    	
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        if(HttpAuthMode.AUTH_PWD == httpConfig.getAuthMode())
        {
            SecurityService security = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
            Credential credential = security.lookupCredential(httpConfig.getUserCredentials());
            if (credential == null) 
            {
                throw new TechnicalException(LocalizedStringRepository.get("exception.login_credentials_not_specified"), false);
            }

            PasswordAuthentication passwordData = (PasswordAuthentication) security.getAuthenticationData(AuthenticationType.PASSWORD, credential.getNamedReference());

            String username = passwordData.getUserName();
    		String password = passwordData.getPassword();
    		
            if (httpConfig.isUsePreemptiveAuthorization()) 
            {
                String userPassword = username + ":" + password;
                String encoding = Base64.encodeBytes(userPassword.getBytes());
                // Sent on every request from the built client, before any challenge; the provider
                // below covers challenge-based login as well.
                defaultHeaders.add(new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + encoding));
            }
    		
            String host = url.getHost();
            
    		int port = url.getPort();
    		if (port < 0)
    		{
                port = "https".equals(protocol) ? 443 : 80;
    		}
            
    		// Scoped to the target host and port only, so these credentials are not offered to
    		// other hosts.
    		credentialsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
        }
        else if(HttpAuthMode.AUTH_CERTIFICATE == httpConfig.getAuthMode())
        {
        	if (!isHttps)
        	{
                throw new TechnicalException(LocalizedStringRepository.get("exception.certificate_authentication_only_possible_for_http-urls"), false);
        	}
        }

        Reference<ProxyServerData> proxyRef = urlData.getProxy();
        if(proxyRef != null)
        {
        	boolean usePreemtiveAuthorization = httpConfig.isUsePreemptiveAuthorization();

            LandscapeDirectory landscape = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
            ConnectionFactory factory = landscape.getConnectionFactory(proxyRef, ConnectionFactory.class);
            ProxyServerData proxyData = (ProxyServerData) factory.getEntry();
            
    		String host = proxyData.getHost();
    		int port = proxyData.getPort();
            String autType = proxyData.getProxyType();
    		
    		// The proxy type string from the landscape entry is used as the HttpHost scheme.
    		HttpHost proxy = new HttpHost(host, port, autType);
    		httpClientBuilder.setProxy(proxy);
    		
			String user = proxyData.getUser();
			String pass = proxyData.getPassword();
			
			// Needs only non-null values, so an empty user with a password still sends a header
			// such as ":secret", while the provider below skips an empty user.
			if (usePreemtiveAuthorization && user != null && pass != null) 
			{
				String toEncode = user + ":" + pass;
				String encoding = Base64.encodeBytes(toEncode.getBytes());
				defaultHeaders.add(new BasicHeader("Proxy-Authorization", "Basic " + encoding));
			}
			
			if (user != null && !user.isEmpty()) 
			{
				// If the proxy has the same host and port as the target, this replaces the target
				// credentials set above, since the AuthScopes are equal.
				credentialsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, pass));
			}
        }
        
        // Always set, even when it holds no credentials.
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        
        if(!defaultHeaders.isEmpty())
        {
        	httpClientBuilder.setDefaultHeaders(defaultHeaders);
        }
    }
    
}
