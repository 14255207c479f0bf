/*
 * Performs one outbound HTTP or HTTPS call through HttpURLConnection and leaves writing the
 * request and reading the response to an HttpOutboundCallback. initialize must run first: it
 * stores the HttpConfig and, in certificate mode, builds the certificate checks and optional
 * cipher check that prepareAuthentication later hands to the SSL socket factory. executeOperation
 * resolves the target from the landscape reference, or from the dynamic URL when no reference is
 * set, and opens the connection, through a proxy if one is configured. It then applies timeouts,
 * cache settings, authentication and the request method, and branches on the response code.
 * LandscapeAuthenticator state is cleared and the connection disconnected after every call,
 * whether it succeeds or fails.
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
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.adapter.comon.LandscapeAuthenticator;
import emds.epi.impl.util.Base64;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.CertificateChainCheck;
import emds.util.ssl.CertificateCheck;
import emds.util.ssl.CertificateCipherCheck;
import emds.util.ssl.CertificateExpirationCheck;
import emds.util.ssl.CheckIssuerByTrustStore;
import emds.util.ssl.CheckTrustedSigner;
import emds.util.ssl.OrchestraSSLSocketFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

@SuppressWarnings("restriction")
public class HttpOutboundHandler {

    /**
     * Filled only by initialize in certificate mode, so in the other modes the socket factory
     * receives an empty list; each initialize call appends to it and nothing clears it.
     */
    private List<CertificateCheck> certChecks = new ArrayList<CertificateCheck>();
    /**
     * Stays null unless certificate mode has cipher checking enabled; a null here passes null
     * ciphers to the socket factory.
     */
    private CertificateCipherCheck cipherCheck = null;
    /**
     * When null, getUrlEndpoint returns null and executeOperation opens dynamicURL instead.
     */
    private Reference<URLData> endpointURL;
    private String method;
    /**
     * Controls both setDoInput and whether the callback gets handleResponse or handleEmptyResponse
     * on success.
     */
    private boolean needResponse;
    private HttpConfig httpConfig;
    /**
     * May be null; when set it reaches the callback under the key "WSS_CONFIG" in the
     * configuration map.
     */
    private WssOrchestraConfiguration wssConfigInternal;
    
    private URL dynamicURL;

    public HttpOutboundHandler() {
    }

    public void setEndpointURL(Reference<URLData> endpointURL) {
        this.endpointURL = endpointURL;
    }
    
    public void setNeedResponse(boolean needResponse) {
        this.needResponse = needResponse;
    }
    
    public void setRequestMethod(String method) {
    	this.method = method;
    }
    
    public URL getDynamicURL() {
		return dynamicURL;
	}

    /**
     * setzt eine URL, falls der Endpoint dynamisch wie eine URL definiert wurde
     */
	public void setDynamicURL(URL dynamicURL) {
		this.dynamicURL = dynamicURL;
	}

	/**
	 * The certificate checks are built only for AUTH_CERTIFICATE; for other modes certChecks stays
	 * empty and cipherCheck stays null.
	 */
	public void initialize(HttpConfig httpConfig, WssOrchestraConfiguration wssConfig) {
        this.httpConfig = httpConfig;
        
        if (HttpAuthMode.AUTH_CERTIFICATE == httpConfig.getAuthMode()) {
            if (httpConfig.isCheckValidity()) {
                certChecks.add(new CertificateExpirationCheck());
            }
            if (httpConfig.isCheckCertChain()) {
                certChecks.add(new CertificateChainCheck());
            }
            if (httpConfig.isCheckCiphers()) {
                cipherCheck = new CertificateCipherCheck(httpConfig.getCiphers());
            }
            if (httpConfig.isCheckTrustedSigner()) {
                certChecks.add(new CheckTrustedSigner(httpConfig.getTrustedSigner()));
            }
            if (httpConfig.isCheckSignersAgainstTrustStore()) {
                certChecks.add(new CheckIssuerByTrustStore());
            }
        }
        wssConfigInternal = wssConfig;
    }

    public void initialize(HttpConfig httpConfig) {
        initialize(httpConfig, null);
    }
    
    /**
     * Looks the reference up through the LandscapeDirectory service's connection factory and casts
     * its entry to URLData.
     */
    protected URLData getUrlEndpoint() throws EpiBaseException, IOException {
    	if (endpointURL == null) {
    		return null; // Dann war eine dynamische URL vorhanden
    	}
        LandscapeDirectory landscape = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        ConnectionFactory factory = landscape.getConnectionFactory(endpointURL, ConnectionFactory.class);
        return (URLData) factory.getEntry();

    }
    
    /**
     * Runs before anything connects, because request properties such as the Authorization header
     * can only be set on an unconnected HttpURLConnection.
     */
    private void prepareAuthentication(HttpURLConnection urlConnection, NamedReference<Credential> credentialRef) throws Exception {
        // For password or other non-certificate modes over HTTPS, a socket factory is still
        // installed with a null client credential, so the server side is checked against the
        // trusted-server setting and, when enabled, the trust store.
        if (httpConfig.getAuthMode() != HttpAuthMode.AUTH_CERTIFICATE && urlConnection instanceof HttpsURLConnection) {

            HttpsURLConnection https = (HttpsURLConnection) urlConnection;
            boolean useTruststore = httpConfig.isCheckSignersAgainstTrustStore();

            https.setSSLSocketFactory(new OrchestraSSLSocketFactory(null, httpConfig.getTrustedServer(), certChecks,
                    cipherCheck != null ? cipherCheck.getCiphers() : null, useTruststore));
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String arg0, SSLSession arg1) {
                    // Delegates to the JVM default verifier, so host names are checked as for a
                    // plain HttpsURLConnection.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                }
            });
        }

        if (HttpAuthMode.AUTH_PWD == httpConfig.getAuthMode()) {
            SecurityService security = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
            // Whatever credential reference executeOperation picked is resolved here; an unknown
            // reference yields null and stops the call.
            Credential credential = security.lookupCredential(credentialRef);
            if (credential == null) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.login_credentials_not_specified"), false);
            }

            LandscapeAuthenticator.prepareAutentication(credential);
            if (httpConfig.isUsePreemptiveAuthorization()) {
                PasswordAuthentication passwordData = (PasswordAuthentication) security.getAuthenticationData(AuthenticationType.PASSWORD, credential.getNamedReference());
                // Example: user "u" and password "p" give "u:p", which encodes to "dTpw" and is
                // sent as "Basic dTpw"; getBytes uses the platform default charset, which matters
                // for non-ASCII values.
                String userPassword = passwordData.getUserName() + ":" + passwordData.getPassword();
                String encoding = Base64.encodeBytes(userPassword.getBytes());
                urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
            }
        } else if (HttpAuthMode.AUTH_CERTIFICATE == httpConfig.getAuthMode()) {
            // Certificate authentication needs a TLS client identity, so a plain HTTP connection
            // is rejected here before any request is sent.
            if ((urlConnection instanceof HttpsURLConnection) == false) {
                throw new TechnicalException(LocalizedStringRepository
                        .get("exception.certificate_authentication_only_possible_for_http-urls"), false);
            } else {
                HttpsURLConnection https = (HttpsURLConnection) urlConnection;
                // Unlike the non-certificate branch, credentialRef is passed as the client
                // identity presented during the TLS handshake.
                https.setSSLSocketFactory(new OrchestraSSLSocketFactory(credentialRef, httpConfig.getTrustedServer(), certChecks,
                        cipherCheck != null ? cipherCheck.getCiphers() : null, httpConfig.isCheckSignersAgainstTrustStore()));
                https.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String arg0, SSLSession arg1) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                    }
                });
            }
        }
    }

    /**
     * In abgeleiteten Klassen kann hier eine behandlung des Server-Errors erfolgen
     * 
     * @param httpsStatusCode
     * @param httpConn
     * @param resultProperteis
     */
    protected void handleServerError(int httpsStatusCode, HttpURLConnection httpConn, Map<String, Object> resultProperteis)
            throws EpiBaseException {
        // The status code is inserted into the localized message, e.g. 503 fills {0} with "503".
        throw new TechnicalException(LocalizedStringRepository.get("exception.http-response-code_{0}",
                new Object[] { Integer.valueOf(httpsStatusCode) }), true);
    }

    /**
     * Tries the public setter first; if it raises ProtocolException, it writes the "method" field
     * declared on the connection class's superclass by reflection, which depends on the JDK's
     * internal class layout.
     */
    private final static void setRequestMethodUsingWorkaroundForJREBug(HttpURLConnection httpURLConnection, String method) {
        try {
            httpURLConnection.setRequestMethod(method);
        } catch (ProtocolException pe) {
            // Assume that the request method is rejected because of the JRE bug
            try {
                Class<? extends HttpURLConnection> httpURLConnectionClass = httpURLConnection.getClass();
                Field methodField = httpURLConnectionClass.getSuperclass().getDeclaredField("method");
                methodField.setAccessible(true);
                methodField.set(httpURLConnection, method);
            } catch (Exception e) {
                // Any reflection failure becomes a RuntimeException, which executeOperation wraps
                // as a non-retryable TechnicalException because it is not an IOException.
                throw new RuntimeException(e);
            }
        }
    }
    
    

    /**
     * A non-null dynamicCredential replaces the configured user credentials for this call only.
     */
    public Map<String, Object> executeOperation(HttpOutboundCallback callback, Map<String, Object> callProperties,
            boolean optimizeForMassData, NamedReference<Credential> dynamicCredential) throws EpiBaseException {
        URLConnection connection = null;
        HttpURLConnection httpConn = null;
        try {
            URLData urlData = getUrlEndpoint();
            if(urlData == null) {
            	// A null urlData means endpointURL was not set, so the dynamic URL must have been
            	// set via setDynamicURL.
            	connection = getDynamicURL().openConnection();
            }
            else if (urlData.getProxy() == null) {
                connection = urlData.getUrl().openConnection();
            } else {
                connection = HttpUtil.prepareProxyConnection(urlData.getUrl(), urlData.getProxy(), httpConfig.isUsePreemptiveAuthorization());
            }

            // Throws ClassCastException for a non-HTTP URL such as file:, which the catch block
            // turns into a non-retryable TechnicalException.
            httpConn = (HttpURLConnection) connection;
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https redirect is not followed.
            httpConn.setInstanceFollowRedirects(true);

            // Timeouts are applied only when configured; otherwise the connection keeps its
            // defaults.
            if (httpConfig.getConnectTimeout() != null) {
                httpConn.setConnectTimeout(httpConfig.getConnectTimeout().getMillisInt());
            }
            if (httpConfig.getReadTimeout() != null) {
                httpConn.setReadTimeout(httpConfig.getReadTimeout().getMillisInt());
            }
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            httpConn.setDefaultUseCaches(false);
            httpConn.setUseCaches(false);
            // Must run before setAuthenticator and before the callback writes the request, since
            // all connection settings are fixed once the connection is made.
            prepareAuthentication(httpConn, dynamicCredential == null ?  httpConfig.getUserCredentials() : dynamicCredential);
            httpConn.setAuthenticator(LandscapeAuthenticator.getAuthenticator());

            Map<String, Object> configurationProperties = new HashMap<String, Object>();
            if (wssConfigInternal != null) {
                configurationProperties.put("WSS_CONFIG", wssConfigInternal);
            }

            if (needResponse) {
                httpConn.setDoInput(true);
            }
            callback.setOutputFlags(httpConn);
            // Set after setOutputFlags and before handleRequestParameter, because the method
            // cannot be changed once the callback has connected or written the body.
            setRequestMethodUsingWorkaroundForJREBug(httpConn, method);

            // The callback receives the WSS configuration through configurationProperties, not
            // callProperties.
            callback.handleRequestParameter(httpConn, callProperties, configurationProperties);

            // handle response from server
            if (httpConn.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
                callback.handleServerError(httpConn.getResponseCode(), httpConn, callProperties);
                return callProperties;
            } else {
                // Success results go into a fresh map, so callProperties is returned only on the
                // error path.
                Map<String, Object> responseProps = new HashMap<String, Object>();
                if (needResponse) {
                    callback.handleResponse(httpConn.getResponseCode(), httpConn, responseProps, configurationProperties,
                            optimizeForMassData);
                } else {
                    callback.handleEmptyResponse(httpConn.getResponseCode(), httpConn, responseProps, optimizeForMassData);
                }
                return responseProps;
            }

        } catch (Exception e) {
            if (e instanceof EpiBaseException) {
                throw (EpiBaseException) e;
            } else {
                // Retryable only for IOException and its subclasses, e.g. a SocketTimeoutException
                // from the configured timeouts.
                throw new TechnicalException(LocalizedStringRepository.get("exception.http-operation_failed"), e, canRetryException(e));
            }
        } finally {
        	// Runs on success and failure alike, so credentials prepared for this call do not leak
        	// into the next one.
        	LandscapeAuthenticator.clearAuthentication();
        	if (httpConn != null) {
        		httpConn.disconnect();
        	}
        }
    }

    /**
     * Returns true only for IOException and its subclasses.
     */
    private boolean canRetryException(Exception e) {
        if (e instanceof IOException) {
            return true;
        }
        return false;

    }



}
