package emds.webservice.factory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.util.Base64;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.StreamHelper;
import emds.util.ssl.OrchestraSSLSocketFactory;
import emds.webservice.transformer.DOMEmitter;
import emds.webservice.transformer.DOMReader;
import emds.webservice.type.InterfaceDesc;
import emds.webservice.type.Operation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * A handler to invoke a webservice using the proxy pattern.
 * You should do not instantiate form code, since this will be done inside of the WSServiceAnalyzer.
 *
 */
public class WSProxy implements InvocationHandler {
	/**Meta information about this interface */
	private final InterfaceDesc interfaceDesc;
	/**the remote host */
	private final URL url;
	/**The user name as basic authentication */
	private final String userName;
	/**The password as basic authentication */
	private final String password;
	/**The message factory to create and compose SOAP messages */
	private final MessageFactory messageFactory;
	/** Remove any security checks, aka assume there is a valid https self signed certificate */
	private boolean laxSecurity = true;

	/**
	 * Internal constructor
	 * 
	 * @param interfaceDesc information about the interface to invoke.
	 * @param url
	 * @param userName
	 * @param password
	 * @throws SOAPException
	 */
	public WSProxy(InterfaceDesc interfaceDesc, URL url, String userName, String password) throws SOAPException {
		this.interfaceDesc = interfaceDesc;
		this.url = url;
		this.userName = userName;
		this.password = password;
		// One factory per proxy builds the outgoing requests and parses every response.
		this.messageFactory = OrchestraFactoryLoader.newSOAPMessageFactory();
	}

	/**
	 * Create the SOAP message to invoke the given operation.
	 * @param operation to invoke.
	 * @param args arguments to pass for the operation.
	 * @return the SOAPMessage
	 * @throws WSException parameter or parameter conversion errors.
	 * @throws SOAPException any underlying SAAJ error.
	 */
	public SOAPMessage createRequestMessage(Operation operation, Object [] args) throws WSException, SOAPException {
		SOAPMessage soapMessage = messageFactory.createMessage();
		SOAPBody soapBody = soapMessage.getSOAPBody();
		SOAPPart sp = soapMessage.getSOAPPart();
		SOAPEnvelope env = sp.getEnvelope();

	    // The body is built in its own DOM document under the prefix "emds". It is then
	    // deep-imported, because a node owned by another document cannot be appended directly.
	    DOMEmitter bodyWriter = new DOMEmitter(interfaceDesc.getNamespace(), "emds");
		operation.writeInvocation(bodyWriter, args);
		// The prefix used by the emitter must be declared on the envelope, or the imported body
		// elements would carry an unbound prefix.
		env.addNamespaceDeclaration("emds", interfaceDesc.getNamespace());
		soapBody.appendChild(sp.importNode(bodyWriter.getDocument().getDocumentElement(), true));
		/* now we want to write the authentication into the header to support single-sign-ons as well */
		UserPrincipal principal = SecurityContext.getCurrentPrincipal();
		// The principal is compared by reference. The server impersonation principal never gets an
		// authInfo header, and neither does a call with no current principal.
		if (principal != null && principal != SecurityContext.getServerImpersonationPrincipal()) {
			SOAPHeader header = soapMessage.getSOAPHeader();
			SOAPElement authInfo = header.addChildElement("authInfo", "emdsAuth", "urn:emds:auth");
			authInfo.setAttribute("userIdentifier", principal.getUserReference());
			authInfo.setAttribute("userName", principal.getUserName());
			authInfo.setAttribute("scenario", principal.getScenarioIdentifier());
		}
		
		return soapMessage;
	}

	/**
	 * Prepare the authentication.
	 * 
	 * @param urlConnection to prepare with authentication information.
	 * @throws Exception on errors wile reading the authentication information.
	 */
	private void prepareAuthentication(HttpURLConnection urlConnection) throws Exception {
		// An empty user name or an empty password means no Authorization header is set at all.
		if (userName != null && userName.length() == 0) {
			return;
		}
		if (password != null && password.length() == 0) {
			return;
		}

		// Example: user "user" and password "pw" give "user:pw", which is sent as "Basic
		// dXNlcjpwdw==". The bytes use the platform default charset.
		String userPassword = userName + ":" + password;
		// 8: encoding option flag, the value is kept without line breaks in the header
		String encoding = Base64.encodeBytes(userPassword.getBytes(), 8); 

		urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
	}
	
	/**
	 * Read the response stream into a SOAPMessage.
	 * 
	 * @param inputStream to read.
	 * @param mimeHeaders headers recognized from HTTP layer.
	 * @return the SOAPMessage parsed.
	 * @throws TechnicalException on read errors from input stream or invalid SAAJ error.
	 */
	public SOAPMessage readMessage(InputStream inputStream, MimeHeaders mimeHeaders) throws TechnicalException {
		try {
			return messageFactory.createMessage(mimeHeaders, inputStream);
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.processing_of_service_operation_failed"), e, false);
		}
	}

	/**
	 * Combines all the previous operation actually invokes an the given message in the desired maner.
	 * 
	 * @param request to send
	 * @return the response
	 * @throws EpiBaseException on invalid input message or other problems like connection errors werl invoking the remote host.
	 */
	public SOAPMessage invokeOperation(SOAPMessage request) throws EpiBaseException  {
		// These are declared outside the try so the catch can append the error body and the
		// finally can disconnect.
		URLConnection connection = null;
		HttpURLConnection httpConn = null;
		ByteArrayOutputStream errorResult = null;
		try {
			connection = url.openConnection();
			httpConn = (HttpURLConnection) connection;
			httpConn.setRequestProperty("Content-Type", "text/xml");
			httpConn.setRequestProperty("Cache-Control", "no-cache");
			httpConn.setDefaultUseCaches(false);
			httpConn.setUseCaches(false);
	
			// Every request property must be set before getOutputStream, which opens the
			// connection. Setting one afterwards throws IllegalStateException.
			httpConn.setRequestMethod("POST");
			configureIfHttpsConnection(connection);
			prepareAuthentication(httpConn);
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			request.writeTo(httpConn.getOutputStream());
			// Only status 200 counts as success. Any other status has its error stream parsed as a
			// SOAP fault.
			if (httpConn.getResponseCode() != 200) {
				errorResult = new ByteArrayOutputStream();
                StreamHelper.copyToStream(httpConn.getErrorStream(), errorResult);
                errorResult.close();
				SOAPMessage errorMessage = readMessage(new ByteArrayInputStream(errorResult.toByteArray()), null);
				SOAPBody body = errorMessage.getSOAPBody();
				SOAPFault fault = body.getFault();
				// This exception is thrown inside the try. The catch below wraps it again and
				// appends the raw error body.
				throw new TechnicalException(fault.getFaultActor() + " " + fault.getFaultCode() + " " + fault.getFaultString() + ": " + httpConn.getResponseMessage(), true);
			}
	
			SOAPMessage answer = readMessage(httpConn.getInputStream(), null);
			return answer;
		} catch (Exception e) {
			String errMsg = LocalizedStringRepository.get("exception.failed_to_invoke_service_at:_{0}", new Object[] {url.toString()});
			// errorResult is non-null only after a non-200 status was seen. Its bytes are decoded
			// with the platform charset.
			if (errorResult != null) {
				throw new TechnicalException(errMsg + "\n" + new String(errorResult.toByteArray()), e, true);
			}
			throw new TechnicalException(errMsg, e, true);
		} finally {
			// The connection is disconnected on success and on failure alike.
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	private void configureIfHttpsConnection(URLConnection connection) {
		if (isLaxSecurity() && connection instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) connection;
			https.setSSLSocketFactory((SSLSocketFactory) OrchestraSSLSocketFactory.getDefault());
			https.setHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}

			});
		}		
	}

	/** 
	 * 
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Operations are looked up by method name alone; the parameter types play no part.
		Operation operation = interfaceDesc.getOperation(method.getName());
		if (operation == null) {
			throw new WSException("The method " + method.getName() + " is not supported");
		}
		SOAPMessage response = invokeOperation(createRequestMessage(operation, args));
		if (response == null) {
			throw new WSException("Empty or invalid SOAP response");
		}
	    SOAPBody body = response.getSOAPBody();
	    DOMReader resultReader = new DOMReader(interfaceDesc.getNamespace(), body);
	    return operation.readResult(resultReader);
	}

	/**
	 * Read on every invocation, so a change takes effect with the next call.
	 */
	public boolean isLaxSecurity() {
		return laxSecurity;
	}

	public void setLaxSecurity(boolean laxSecurity) {
		this.laxSecurity = laxSecurity;
	}
}
