/*
 * Starts four local servers on ports chosen by the system: an HTTP server requiring a Basic login,
 * an HTTP proxy requiring a proxy Basic login, and two HTTPS servers that demand client
 * certificates, one keyed with "server" and one with "rogue". Each call registers a URL entry,
 * optionally with a proxy entry, in the LandscapeDirectory under the scenario from
 * TestCredentials, and builds an HttpConfig that names credentials of that scenario.
 * HttpOutboundHandler runs complete POST calls, while HttpOutboundHandler2 only configures an
 * Apache HttpClient builder. The last test uses dynamic proxies as servlet request and session for
 * HttpUtil, the SSL socket factory and SessionBasedSecurityContext.
 */
package emds.util.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.security.SecurityServiceImpl;
import emds.epi.impl.security.TestCredentials;
import emds.util.security.SessionBasedSecurityContext;
import emds.util.ssl.OrchestraSSLSocketFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HttpOutboundHandler and HttpOutboundHandler2 against local HTTP, HTTPS (client certificate) and proxy servers,
 * with credentials of a deployed scenario and landscape entries of the LandscapeDirectory; HttpUtil,
 * the SSL socket factories and SessionBasedSecurityContext.
 */
public class HttpOutboundHandlerTest
{
    /**
     * The scenario id used by every landscape entry and credential reference in this class.
     */
    private static String sid;
    private static HttpServer http;
    private static HttpServer proxy;
    private static HttpsServer https;
    private static HttpsServer rogue;
    /**
     * Ids for new landscape entries; urlEntry increments it once per entry, so no two entries made
     * here share an id.
     */
    private static long nextId = 1000;

    @BeforeAll
    public static void startServers() throws Exception
    {
        sid = TestCredentials.scenario();
        // Port 0 lets the system pick a free port; base reads the real port back from getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /echo answers "hello" only if Authorization is Basic alice:secret; otherwise it answers
        // 401 with a WWW-Authenticate challenge. A passing call with the "web" credential
        // therefore must have sent that login.
        http.createContext("/echo", ex -> answer(ex, "Authorization", "alice:secret", 401, "WWW-Authenticate", "hello"));
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The proxy accepts any path, but only with Proxy-Authorization puser:ppass, the login
        // urlEntry stores in the proxy entry; otherwise it answers 407. It echoes the request URI,
        // which for a proxied request is the absolute target URL the assertions expect.
        proxy.createContext("/", ex -> answer(ex, "Proxy-Authorization", "puser:ppass", 407, "Proxy-Authenticate",
            "via proxy " + ex.getRequestURI()));
        https = httpsServer("server");
        rogue = httpsServer("rogue");
        for (HttpServer server : new HttpServer[] { http, proxy, https, rogue })
        {
            server.start();
        }
        // These properties point the JVM default SSL setup at the test trust store; the servers do
        // not rely on them because each builds its own SSLContext.
        System.setProperty("javax.net.ssl.trustStore", new File(TestCredentials.keys(), "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TestCredentials.PASS);
    }

    @AfterAll
    public static void stopServers()
    {
        for (HttpServer server : new HttpServer[] { http, proxy, https, rogue })
        {
            server.stop(0);
        }
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * The key store named by keys provides the server certificate, and the shared trust store
     * decides which client certificates the handshake accepts.
     */
    private static HttpsServer httpsServer(String keys) throws Exception
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(TestCredentials.store(keys), TestCredentials.PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(TestCredentials.store("truststore"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context)
        {
            @Override
            public void configure(HttpsParameters params)
            {
                javax.net.ssl.SSLParameters parameters = context.getDefaultSSLParameters();
                // Requiring client authentication makes the handshake fail unless the client
                // presents a certificate the trust store accepts.
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        // The body carries the subject of the client certificate, so "secure CN=client" shows
        // which certificate the caller presented.
        server.createContext("/secure", ex -> answer(ex, null, null, 0, null,
            "secure " + ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName()));
        return server;
    }

    /** Answers with the text, or with the challenge status if the Basic login header is missing or wrong. */
    private static void answer(HttpExchange ex, String header, String login, int challenge, String challengeHeader,
        String text) throws IOException
    {
        // A null login switches the check off, as the HTTPS handler does. Example: "alice:secret"
        // becomes "Basic " followed by its Base64 form.
        String expected = login == null ? null : "Basic " + Base64.getEncoder().encodeToString(login.getBytes());
        // The request body is read fully on both paths, before the challenge or the answer is
        // sent.
        ex.getRequestBody().readAllBytes();
        if (expected != null && !expected.equals(ex.getRequestHeaders().getFirst(header)))
        {
            ex.getResponseHeaders().add(challengeHeader, "Basic realm=\"test\"");
            // Length -1 sends the challenge status with no body.
            ex.sendResponseHeaders(challenge, -1);
            ex.close();
            return;
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The content length is the UTF-8 byte count of the text, which the stream must match.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Registers an URL entry (with an optional proxy entry) in the landscape directory. */
    @SuppressWarnings("unchecked")
    private static URLData urlEntry(String url, boolean withProxy) throws Exception
    {
        // The landscape entries are written under the server identity.
        SecurityContext.assignAndImpersonateServer();
        LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        URLData data = new URLData(sid, nextId++);
        data.setEntryTypeName("Uniform resource locator");
        data.setUrl(new URL(url));
        if (withProxy)
        {
            ProxyServerData proxyData = new ProxyServerData(sid, nextId++);
            proxyData.setEntryTypeName("Proxy server");
            proxyData.setHost("127.0.0.1");
            proxyData.setPort(proxy.getAddress().getPort());
            proxyData.setUser("puser");
            proxyData.setPassword("ppass");
            // The proxy entry is written before the URL entry that references it.
            landscape.overwriteEnvironmentEntry(proxyData);
            data.setProxy((Reference<ProxyServerData>) proxyData.getReference());
        }
        landscape.overwriteEnvironmentEntry(data);
        return data;
    }

    private static HttpConfig config(HttpAuthMode mode, String user)
    {
        HttpConfig config = new HttpConfig();
        config.setAuthMode(mode);
        // A null user leaves the credential unset, as the AUTH_NONE calls use it.
        config.setUserCredentials(user == null ? null : new NamedReference<Credential>(sid, user));
        // In certificate mode every check is on and the credential "ca" is both trusted signer and
        // trusted server, so a server certificate that CA did not sign is refused.
        if (mode == HttpAuthMode.AUTH_CERTIFICATE)
        {
            config.setCheckValidity(true);
            config.setCheckCertChain(true);
            config.setCheckSignersAgainstTrustStore(true);
            config.setCheckTrustedSigner(true);
            config.setTrustedSigner(new NamedReference<Credential>(sid, "ca"));
            config.setTrustedServer(new NamedReference<Credential>(sid, "ca"));
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    private static String call(String url, boolean withProxy, HttpConfig config) throws Exception
    {
        HttpOutboundHandler handler = new HttpOutboundHandler();
        // Each call registers a new URL entry and uses a new handler, configured for POST with a
        // response.
        handler.setEndpointURL((Reference<URLData>) urlEntry(url, withProxy).getReference());
        handler.setRequestMethod("POST");
        handler.setNeedResponse(true);
        handler.initialize(config);
        // The callback sends "request" as the body and puts the response text into the result map
        // under "body", which call returns.
        Map<String, Object> result = handler.executeOperation(new HttpOutboundCallback()
        {
            public void setOutputFlags(HttpURLConnection conn)
            {
                conn.setDoOutput(true);
            }

            public void handleRequestParameter(HttpURLConnection conn, Map<String, Object> out, Map<String, Object> in)
                throws IOException
            {
                conn.getOutputStream().write("request".getBytes());
            }

            public void handleResponse(int code, HttpURLConnection conn, Map<String, Object> in, Map<String, Object> out,
                boolean readBody) throws IOException
            {
                in.put("body", new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }

            public void handleEmptyResponse(int code, HttpURLConnection conn, Map<String, Object> in, boolean readBody)
            {
            }

            public void handleServerError(int code, HttpURLConnection conn, Map<String, Object> in)
                throws EpiBaseException
            {
                // A server error becomes a TechnicalException, the type the refusal assertions
                // expect.
                throw new TechnicalException("status " + code, false);
            }
        }, new HashMap<String, Object>(), false, null);
        return (String) result.get("body");
    }

    private static String base(HttpServer server, String path)
    {
        return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + path;
    }

    @Test
    public void httpOutboundHandlerCallsServersWithCredentialsProxyAndCertificates() throws Exception
    {
        // Both the plain and the preemptive configuration must end in a request carrying
        // alice:secret; otherwise the server answers 401 and the body is not "hello".
        assertEquals("hello", call(base(http, "/echo"), false, config(HttpAuthMode.AUTH_PWD, "web")));
        HttpConfig preemptive = config(HttpAuthMode.AUTH_PWD, "web");
        preemptive.setUsePreemptiveAuthorization(true);
        assertEquals("hello", call(base(http, "/echo"), false, preemptive));
        // The body is the full target URL, so the request went through the proxy and the proxy
        // login from the entry was accepted.
        assertEquals("via proxy " + base(http, "/echo"), call(base(http, "/echo"), true, config(HttpAuthMode.AUTH_NONE, null)));
        // CN=client shows that the "client" credential supplied the client certificate and that
        // the server certificate passed the CA checks.
        assertEquals("secure CN=client", call(base(https, "/secure"), false, config(HttpAuthMode.AUTH_CERTIFICATE, "client")));

        // refused: a server whose certificate the CA did not sign, an unknown credential, certificates over http
        assertThrows(TechnicalException.class,
            () -> call(base(rogue, "/secure"), false, config(HttpAuthMode.AUTH_CERTIFICATE, "client")));
        // "nobody" names no credential of the scenario, and the call must fail.
        assertThrows(TechnicalException.class, () -> call(base(http, "/echo"), false, config(HttpAuthMode.AUTH_PWD, "nobody")));
        // Certificate authentication against a plain http URL must also be refused.
        assertThrows(TechnicalException.class,
            () -> call(base(http, "/echo"), false, config(HttpAuthMode.AUTH_CERTIFICATE, "client")));
    }

    @Test
    public void aLoginIsNotReusedForACallWithoutCredential() throws Exception
    {
        // A successful login to a server must not let a later call without a credential pass the
        // same server's 401 challenge.
        assertEquals("hello", call(base(http, "/echo"), false, config(HttpAuthMode.AUTH_PWD, "web")));
        assertThrows(TechnicalException.class, () -> call(base(http, "/echo"), false, config(HttpAuthMode.AUTH_NONE, null)));
    }

    /**
     * HttpOutboundHandler2 only fills the builder with authentication, proxy and SSL settings from
     * the config and the URL entry. The built client sends a GET and returns the status code
     * followed by the body.
     */
    private static String get(String url, boolean withProxy, HttpConfig config) throws Exception
    {
        HttpOutboundHandler2 handler = new HttpOutboundHandler2();
        handler.initialize(config);
        HttpClientBuilder builder = HttpClientBuilder.create();
        handler.prepareAuthenticationAndProxy(builder, urlEntry(url, withProxy));
        try (CloseableHttpClient client = builder.build())
        {
            return client.execute(new HttpGet(url), response -> response.getStatusLine().getStatusCode() + " "
                + EntityUtils.toString(response.getEntity()));
        }
    }

    @Test
    public void httpOutboundHandler2ConfiguresHttpClient() throws Exception
    {
        assertEquals("200 hello", get(base(http, "/echo"), false, config(HttpAuthMode.AUTH_PWD, "web")));
        assertEquals("200 via proxy " + base(http, "/echo"), get(base(http, "/echo"), true, config(HttpAuthMode.AUTH_NONE, null)));
        assertEquals("200 secure CN=client", get(base(https, "/secure"), false, config(HttpAuthMode.AUTH_CERTIFICATE, "client")));
        // With the rogue server the handshake fails inside HttpClient, so the failure surfaces as
        // IOException rather than TechnicalException.
        assertThrows(IOException.class, () -> get(base(rogue, "/secure"), false, config(HttpAuthMode.AUTH_CERTIFICATE, "client")));
    }

    /** A servlet request of the given remote address with a session held in the map. */
    private static HttpServletRequest request(String remoteAddr, Map<String, Object> session)
    {
        // The session proxy keeps attributes in the given map. Invalidate only records
        // "invalidated"=true and leaves the other attributes in place.
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass0(), new Class<?>[] { HttpSession.class },
            (p, m, a) -> m.getName().equals("getAttribute") ? session.get(a[0])
                : m.getName().equals("setAttribute") ? session.put((String) a[0], a[1])
                : m.getName().equals("invalidate") ? (Object) session.put("invalidated", true) : null);
        // The request proxy returns fixed values for the methods the tested code reads, and null
        // for all others.
        return (HttpServletRequest) Proxy.newProxyInstance(getClass0(), new Class<?>[] { HttpServletRequest.class },
            (p, m, a) -> {
                switch (m.getName())
                {
                case "getRemoteAddr": case "getRemoteHost": return remoteAddr;
                // The handler returns a boxed 4711, which the proxy unboxes for the int result.
                case "getRemotePort": return 4711;
                case "getMethod": return "GET";
                case "getRequestURL": return new StringBuffer("https://localhost/x");
                case "getHeaderNames": return Collections.enumeration(Collections.singletonList("Accept"));
                case "getHeaders": return Collections.enumeration(java.util.Arrays.asList("text/xml", "text/plain"));
                case "getParameterNames": return Collections.enumeration(Collections.singletonList("q"));
                case "getParameterValues": return new String[] { "a", "b" };
                case "getSession": return httpSession;
                default: return null;
                }
            });
    }

    private static ClassLoader getClass0()
    {
        return HttpOutboundHandlerTest.class.getClassLoader();
    }

    @Test
    public void httpUtilSocketFactoryAndSessionSecurityContext() throws Exception
    {
        // With the flag true the properties include SSL=true. Multiple values of a header or
        // parameter are joined with commas, so ["text/xml", "text/plain"] becomes
        // "text/xml,text/plain".
        Map<String, String> props = HttpUtil.createRequestProperties(request("10.0.0.1", new HashMap<String, Object>()), true);
        assertEquals("true", props.get("SSL"));
        assertEquals("text/xml,text/plain", props.get("Accept"));
        assertEquals("a,b", props.get("q"));

        String[] ciphers = { "TLS_AES_128_GCM_SHA256" };
        // The socket created without arguments must enable exactly the given cipher suite list.
        SSLSocket socket = (SSLSocket) new OrchestraSSLSocketFactory(null, null, null, ciphers, false).createSocket();
        assertArrayEquals(ciphers, socket.getEnabledCipherSuites());
        socket.close();

        SecurityService security = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
        UserPrincipal admin = ((SecurityServiceImpl) security).authenticate("admin", "admin");
        Map<String, Object> session = new HashMap<String, Object>();
        // The admin principal is set on the thread, then stored in the session map for the request
        // from 10.0.0.1.
        SecurityContext.assignUserPrincipal(admin);
        SessionBasedSecurityContext.attachPrinicipalToSession(request("10.0.0.1", session));
        SecurityContext.assignUserPrincipal((UserPrincipal) null);
        // With the thread principal cleared, the principal is restored from the session and must
        // be the same instance.
        SessionBasedSecurityContext.attachCurrentUserToThread(request("10.0.0.1", session));
        assertSame(admin, SecurityContext.getCurrentPrincipal());
        // The same session reached from another remote address is refused.
        assertThrows(TechnicalException.class, () -> SessionBasedSecurityContext.assignUserPrincipal(request("10.0.0.2", session)));
        SessionBasedSecurityContext.detachCurrentUserFromThread();
        assertNull(SecurityContext.getCurrentPrincipal());
        // After detachSession there is no active user, and assigning from the session fails.
        SessionBasedSecurityContext.detachSession(request("10.0.0.1", session));
        assertNull(SessionBasedSecurityContext.getActiveUser(request("10.0.0.1", session)));
        assertThrows(TechnicalException.class, () -> SessionBasedSecurityContext.assignUserPrincipal(request("10.0.0.1", session)));
    }
}
