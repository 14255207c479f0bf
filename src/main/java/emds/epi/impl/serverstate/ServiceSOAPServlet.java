/*
 * Serves SOAP calls on services in the service registry. doPost parses the request, authenticates
 * the caller by basic authentication and the optional auth header, looks up the service by the
 * path info, finds the interface by the namespace of the first body element and the operation by
 * its local name minus ".Request", and then invokes the operation inside a new runtime context as
 * the authenticated user. The result or the error goes back through writeMessage or writeFault.
 * The interface descriptions of each service class are worked out by reflection once and cached in
 * a concurrent map shared by all requests.
 */
package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.security.SecurityServiceImpl;
import emds.epi.impl.util.Base64;
import emds.util.OrchestraFactoryLoader;
import emds.webservice.factory.ExportServiceMethod;
import emds.webservice.factory.WSException;
import emds.webservice.factory.WSServiceAnalyzer;
import emds.webservice.transformer.DOMEmitter;
import emds.webservice.transformer.DOMReader;
import emds.webservice.type.InterfaceDesc;
import emds.webservice.type.Operation;
import emds.webservice.type.ThrowableType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the registry services over SOAP: a POST to <code>services/&lt;service name&gt;</code> calls the
 * {@link ExportServiceMethod} methods of the service's interfaces as {@link emds.webservice.factory.WSProxy}
 * sends them (the body element names the interface by its namespace and the operation), as the user of the
 * basic authentication, and answers the result or a SOAP fault.
 */
public class ServiceSOAPServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger("emds.runtime");

    /** Namespace of the authentication header WSProxy sends for the calling user. */
    static final String AUTH_NAMESPACE = "urn:emds:auth";

    /** The exported interfaces of each service class, by their namespace. */
    private final Map<Class<?>, Map<String, InterfaceDesc>> exportedInterfaces =
            new ConcurrentHashMap<Class<?>, Map<String, InterfaceDesc>>();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            // A fresh factory for each request; the content type is passed on so the message is
            // parsed as the client sent it.
            MessageFactory messageFactory = OrchestraFactoryLoader.newSOAPMessageFactory();
            MimeHeaders headers = new MimeHeaders();
            headers.addHeader("Content-Type", req.getContentType());
            SOAPMessage request = messageFactory.createMessage(headers, req.getInputStream());

            UserPrincipal principal;
            try
            {
                // Authentication comes before the service lookup, so an unauthenticated caller
                // gets 401 whether or not the named service exists.
                principal = authenticate(req, request);
            }
            catch (OrchestraSecurityException e)
            {
                // The challenge header asks HTTP clients to retry with basic credentials; the
                // fault code Client means no exception detail is written.
                resp.setHeader("WWW-Authenticate", "Basic realm=\"orchestra\"");
                writeFault(messageFactory, resp, HttpServletResponse.SC_UNAUTHORIZED, "Client", e,
                        req.getRequestURL().toString());
                return;
            }

            // The path info starts with a slash, which is dropped; for example, "/TimerService"
            // gives "TimerService". Without path info the name is empty.
            String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
            // Without a registry the call is answered like a call to an unknown service.
            Object service = ServiceRegistry.getInstance() == null ? null : ServiceRegistry.getInstance().getService(name);
            if (service == null)
            {
                writeFault(messageFactory, resp, HttpServletResponse.SC_NOT_FOUND, "Client",
                        new WSException("No service " + name), req.getRequestURL().toString());
                return;
            }

            SOAPBody body = request.getSOAPBody();
            // The first element child of the body names the call; text or comment nodes before it
            // are skipped.
            Element call = firstElement(body);
            // The namespace selects the exported interface; an unknown namespace leaves desc null
            // and ends in the fault below.
            InterfaceDesc desc = call == null ? null : getExportedInterfaces(service.getClass()).get(call.getNamespaceURI());
            String localName = call == null ? "" : call.getLocalName();
            // For a body element getState.Request in namespace ns, the operation getState of the
            // interface with namespace ns is looked up; a name without the suffix gives no
            // operation.
            Operation operation = desc == null || !localName.endsWith(".Request") ? null
                    : desc.getOperation(localName.substring(0, localName.length() - ".Request".length()));
            if (operation == null)
            {
                // An unknown operation gets status 500 but fault code Client, so writeFault adds
                // no exception detail.
                writeFault(messageFactory, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Client",
                        new WSException("Service " + name + " exports no operation " + (call == null ? "" : "{"
                                + call.getNamespaceURI() + "}" + localName)), req.getRequestURL().toString());
                return;
            }

            // The result is emitted under the interface namespace with prefix emds; the response
            // envelope declares the same prefix below.
            DOMEmitter result = new DOMEmitter(desc.getNamespace(), "emds");
            // Set before the context is created so the service method runs as the authenticated
            // user; the finally block frees it again.
            SecurityContext.assignUserPrincipal(principal);
            // Each call runs in its own runtime context, which is committed or rolled back here
            // and always closed in the finally block.
            RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
            try
            {
                operation.invoke(service, new DOMReader(desc.getNamespace(), body), result);
                // a method that handled its own failure marked the context for rollback and returned its result
                if (RuntimeContext.obtainContext().isRollbackOnly())
                {
                    contextHandle.rollback();
                }
                else
                {
                    contextHandle.commit();
                }
            }
            catch (Exception e)
            {
                // Rolled back before the fault is written, so nothing of the failed call is
                // committed.
                contextHandle.rollback();
                // Operation.invoke wraps the exception of the service method
                Throwable error = e instanceof WSException && e.getCause() != null ? e.getCause() : e;
                // Logged only at FINE because the caller receives the error in the fault.
                logger.log(Level.FINE, "call of " + name + "." + operation.getName() + " failed", error);
                // Fault code Server makes writeFault add the exception's class and fields as
                // detail.
                writeFault(messageFactory, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server", error,
                        req.getRequestURL().toString());
                return;
            }
            finally
            {
                // Runs after the fault's return too, so the thread holds no runtime context or
                // principal after the request, whether it succeeded or failed.
                contextHandle.close();
                SecurityContext.freeSecurityContext();
            }

            SOAPMessage response = messageFactory.createMessage();
            // Declares the emds prefix on the envelope, matching the prefix the result document
            // was written with.
            response.getSOAPPart().getEnvelope().addNamespaceDeclaration("emds", desc.getNamespace());
            // The result root is imported into the response's document first, since a DOM node can
            // only be appended within the document that owns it.
            response.getSOAPBody().appendChild(
                    response.getSOAPPart().importNode(result.getDocument().getDocumentElement(), true));
            writeMessage(resp, HttpServletResponse.SC_OK, response);
        }
        catch (SOAPException | WSException e)
        {
            // Failures to parse or write SOAP surface as a servlet failure rather than as a SOAP
            // fault.
            throw new ServletException(e);
        }
    }

    /**
     * Checks the caller: the user and password of the basic authentication against the SecurityService, and
     * the user WSProxy names in its emdsAuth header, which must be that user.
     */
    private UserPrincipal authenticate(HttpServletRequest req, SOAPMessage request)
            throws OrchestraSecurityException, SOAPException
    {
        String authorization = req.getHeader("Authorization");
        // The scheme is matched ignoring case, so "basic " is accepted too; 6 is the length of
        // "Basic ".
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
        {
            throw new OrchestraSecurityException("No basic authentication given");
        }
        // After decoding, the credentials read user:password; new String uses the platform's
        // default charset.
        String userPassword = new String(Base64.decode(authorization.substring(6).trim()));
        // The split is at the first colon, so a password may contain colons: "user1:a:b" gives
        // user user1 and password a:b.
        int colon = userPassword.indexOf(':');
        SecurityServiceImpl securityService =
                ServiceRegistry.getServiceInstance("SecurityService", SecurityServiceImpl.class);
        // A missing SecurityService is answered like a failed login, with 401.
        if (colon < 0 || securityService == null)
        {
            throw new OrchestraSecurityException("No user can be authenticated");
        }
        UserPrincipal principal = securityService.authenticate(userPassword.substring(0, colon),
                userPassword.substring(colon + 1));

        // A message without an authInfo element is accepted on the basic credentials alone.
        SOAPHeader header = request.getSOAPHeader();
        if (header != null)
        {
            Iterator<?> authInfos = header.getChildElements(new QName(AUTH_NAMESPACE, "authInfo"));
            while (authInfos.hasNext())
            {
                SOAPElement authInfo = (SOAPElement) authInfos.next();
                // Every authInfo element must name both the authenticated user reference and its
                // scenario; a single mismatching element rejects the whole request.
                if (!principal.getUserReference().equals(authInfo.getAttribute("userIdentifier"))
                        || !principal.getScenarioIdentifier().equals(authInfo.getAttribute("scenario")))
                {
                    throw new OrchestraSecurityException("User " + authInfo.getAttribute("userIdentifier")
                            + " of the emdsAuth header is not the authenticated user " + principal.getUserReference());
                }
            }
        }
        return principal;
    }

    /**
     * The descriptions of the interfaces of a service class that have exported methods, as WSProxy analyzes
     * them, by their namespace.
     */
    private Map<String, InterfaceDesc> getExportedInterfaces(Class<?> serviceClass) throws WSException
    {
        // Two first requests for the same class may both build the map; the later put replaces the
        // earlier one.
        Map<String, InterfaceDesc> result = exportedInterfaces.get(serviceClass);
        if (result == null)
        {
            result = new HashMap<String, InterfaceDesc>();
            // Walks up the superclass chain, because getInterfaces returns only the interfaces
            // each class declares itself.
            for (Class<?> type = serviceClass; type != null; type = type.getSuperclass())
            {
                addExportedInterfaces(type.getInterfaces(), result);
            }
            // Cached even when empty, so a class that exports nothing is analyzed only once.
            exportedInterfaces.put(serviceClass, result);
        }
        return result;
    }

    private static void addExportedInterfaces(Class<?>[] interfaces, Map<String, InterfaceDesc> result)
            throws WSException
    {
        for (Class<?> type : interfaces)
        {
            // One annotated method is enough to export the whole interface; it is analyzed once
            // and the method loop stops.
            for (Method method : type.getMethods())
            {
                if (method.getAnnotation(ExportServiceMethod.class) != null)
                {
                    InterfaceDesc desc = WSServiceAnalyzer.analyzeInterface(type);
                    // If two interfaces share a namespace, the one found later replaces the
                    // earlier one.
                    result.put(desc.getNamespace(), desc);
                    break;
                }
            }
            // Recursing into the superinterfaces finds an exported interface that is inherited
            // only through another interface.
            addExportedInterfaces(type.getInterfaces(), result);
        }
    }

    private static Element firstElement(Node parent)
    {
        // Returns null when the body has no element child, which doPost answers as an unknown
        // operation.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Answers a SOAP fault: the exception as fault string; the exception of a service call also in the detail, as
     * the ThrowableType writes it.
     */
    private static void writeFault(MessageFactory messageFactory, HttpServletResponse resp, int status, String code,
            Throwable error, String actor) throws SOAPException, WSException, IOException
    {
        SOAPMessage message = messageFactory.createMessage();
        SOAPFault fault = message.getSOAPBody().addFault();
        // The code is qualified with the SOAP 1.1 envelope namespace; callers pass Client or
        // Server.
        fault.setFaultCode(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, code));
        fault.setFaultString(error.toString());
        // The request URL serves as the fault actor.
        fault.setFaultActor(actor);
        if (!"Server".equals(code))
        {
            // only the exceptions of service calls are detailed, for an authenticated caller
            writeMessage(resp, status, message);
            return;
        }
        // The detail holds an exception element in namespace urn:emds:fault, with the class name
        // as its type attribute and the contents written by ThrowableType.
        DOMEmitter detail = new DOMEmitter("urn:emds:fault", "emdsFault");
        detail.createElement("exception");
        detail.writeAttribute("type", error.getClass().getName());
        new ThrowableType(error.getClass()).writeObject(detail, error);
        detail.closeElement();
        fault.addDetail().appendChild(message.getSOAPPart().importNode(detail.getDocument().getDocumentElement(), true));
        writeMessage(resp, status, message);
    }

    private static void writeMessage(HttpServletResponse resp, int status, SOAPMessage message)
            throws SOAPException, IOException
    {
        // The status and content type are set before any body bytes are written, since they cannot
        // change once the response is committed.
        resp.setStatus(status);
        resp.setContentType("text/xml; charset=utf-8");
        message.writeTo(resp.getOutputStream());
    }
}
