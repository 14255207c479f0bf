/*
 * Two static helpers for HTTP handling. createRequestProperties flattens an incoming servlet
 * request into a string map of client data, headers and, optionally, parameters.
 * prepareProxyConnection resolves a proxy entry from the landscape, opens a URLConnection through
 * it and prepares proxy login.
 */
package emds.util.communication;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.epi.impl.adapter.comon.LandscapeAuthenticator;
import emds.epi.impl.util.Base64;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("restriction")
public class HttpUtil {

    /**
     * Fixed keys go in first, then headers and parameters under their own names, so a header or
     * parameter named e.g. "SSL" or "METHOD" overwrites the fixed value; keys are case-sensitive.
     */
    public static Map<String, String> createRequestProperties(HttpServletRequest req, boolean wantParameters) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("REMOTEADDR", req.getRemoteAddr());
        props.put("REMOTEHOST", req.getRemoteHost());
        props.put("REMOTEPORT", "" + req.getRemotePort());
        props.put("METHOD", req.getMethod());
        // getRemoteUser returns null for an unauthenticated request, and HashMap stores that null
        // value.
        props.put("USER", req.getRemoteUser());

        String reqURL = req.getRequestURL().toString();
        props.put("REQUESTURL", reqURL);

        // Decided by the request URL scheme, compared case-insensitively.
        if (reqURL.toLowerCase().startsWith("https:")) {
            props.put("SSL", "true");
        } else {
            props.put("SSL", "false");
        }

        @SuppressWarnings("rawtypes")
        Enumeration headerNames = req.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String name = (String) headerNames.nextElement();
            Enumeration<?> values = req.getHeaders(name);

            String myValue = "";
            while (values.hasMoreElements()) {
                // Repeated values are joined with commas, e.g. "a" and "b" give "a,b"; an empty
                // first value adds no comma, so "" and "b" give "b".
                if (myValue.length() > 0) {
                    myValue += ",";
                }
                myValue += values.nextElement();
            }
            props.put(name, myValue);
        }

        if (wantParameters) {
            @SuppressWarnings("rawtypes")
            Enumeration parameters = req.getParameterNames();
            while (parameters.hasMoreElements()) {
                String param = (String) parameters.nextElement();
                String[] data = req.getParameterValues(param);
                String myValue = "";
                // A parameter with no values is stored as an empty string.
                if (data != null) {
                    for (String val : data) {
                        if (myValue.length() > 0) {
                            myValue += ",";
                        }
                        myValue += val;
                    }
                }
                props.put(param, myValue);
            }
        }

        return props;
    }

    public static URLConnection prepareProxyConnection(URL url, Reference<ProxyServerData> proxyRef, boolean usePreemptiveAuth)
            throws EpiBaseException {
        URLConnection connection = null;
        LandscapeDirectory landscape = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        ConnectionFactory factory = landscape.getConnectionFactory(proxyRef, ConnectionFactory.class);
        ProxyServerData proxyData = (ProxyServerData) factory.getEntry();

        // Proxy.Type.valueOf accepts only the exact enum names DIRECT, HTTP or SOCKS; any other
        // proxy type throws IllegalArgumentException, which is not wrapped here.
        Proxy proxy = new Proxy(Proxy.Type.valueOf(proxyData.getProxyType()), new InetSocketAddress(proxyData.getHost(), proxyData.getPort()));

        try {
            connection = url.openConnection(proxy);
        } catch (IOException e) {
            // Only the IOException from openConnection becomes a TechnicalException here.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_connect_to_proxy"), e, false);
        }

		String user = proxyData.getUser();
		String pass = proxyData.getPassword();
		// Both values must be non-null; e.g. user "u" and password "p" give the header "Basic
		// dTpw".
		if (usePreemptiveAuth && user != null && pass != null) {
			String toEncode = user + ":" + pass;
			String encoding = Base64.encodeBytes(toEncode.getBytes());
			connection.setRequestProperty("Proxy-Authorization", "Basic " + encoding);
		}
		// Hands the proxy data to LandscapeAuthenticator, whose state
		// HttpOutboundHandler.executeOperation clears in its finally block.
		LandscapeAuthenticator.prepareProxyAutentication(proxyData);
		
        return connection;
    }
}
