/*
 * Maps the WADL model of a resource and method onto the list of emds.util.type.Parameter objects
 * that describe a service call's inputs and outputs, and also builds URL templates and method
 * names. getParameters collects in order: resource parameters, request and representation
 * parameters with an optional MSG input and dynamic query map, then response parameters with an
 * optional MSG output and the status code. getServiceParameters appends a URL input when none is
 * present. Further helpers look up message types by root element name and keep parameter
 * descriptions in the title of the parameter's Doc.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.type.ArgumentType;
import emds.util.type.ArgumentTypes;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/** Hilfsklasse mit statischen Methoden zum Abbilden von WADL-Ressourcen auf ORCHESTRA-Parameter.
 * 
 */
public class RestHelper {

	/**
	 * When the first request representation uses one of these form media types, query parameters
	 * travel in the body and are left out of the URL template.
	 */
	public static final String X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	
	public static final String MEDIA_TYPE_XML = "text/xml";
	public static final String MEDIA_TYPE_HTML = "text/html";
	public static final String MEDIA_TYPE_JSON = "application/json";
	public static final String MEDIA_TYPE_APPL_XML = "application/xml";
	public static final String MEDIA_TYPE_ANY = "*/*";

	public static final String TYPE_NAME_DATETIME = "dateTime";
	/**
	 * WADL type names that makeOrchestraType maps to special types rather than looking them up as
	 * simple types.
	 */
	public static final String TYPE_NAME_MESSAGE = "message";
	public static final String TYPE_NAME_BINARY = "binary";

	/**
	 * Name of the output parameter that getResponseParameters always appends.
	 */
	public static final String VAR_STATUSCODE = "HTTPStatusCode";
	
	/** Sucht das {@link MessageType} mit dem gegebenen qualifizierten Namen.
	 * 
	 * @param scenario Zugriff auf die Geschäftsprozess-Definitionen.
	 * @param typeName qualifizierter Name des {@link MessageType}-Objekts.
	 * @return Referenz auf das gefundene {@link MessageType}-Objekt oder {@code null}.
	 */
	public static Reference<MessageType> findMessageType(final ProcessScenarioReader scenario, final QName typeName) {
		if (scenario == null || typeName == null)
			return null;

		// Linear search that loads every message type in the scenario to compare its root element
		// name; the first match is returned.
		for (final Reference<MessageType> msgTypeRef : scenario
				.getElements(MessageType.class)) {
			final QName rootName = getQName(scenario, msgTypeRef);

			if (rootName.equals(typeName))
				return msgTypeRef;
		}

		return null;
	}

	public static QName getQName(final ProcessScenarioReader scenario,
			final Reference<MessageType> msgTypeRef) {
		if (scenario == null || msgTypeRef == null)
			return null;

		final MessageType msgType = scenario.load(msgTypeRef);
		return msgType.getMessageTypeRootName();
	}

	/** Derives a Orchestra variable name from the name of the given {@link Parameter}.
	 * 
	 * @param name external WADL variable name.
	 * @return Orchestra version of the name without dashes ('-').
	 */
	public static String makeVariableName(final String name) {
		// For example "Content-Type" becomes "ContentType"; names that differ only by dashes, such
		// as "x-id" and "xid", map to the same variable.
		return name.replace("-", "");
	}

	/** Derives the Orchestra {@link ArgumentType} from the {@link Parameter}'s type.
	 * 
	 * @param par method parameter.
	 * @return Orchestra {@link ArgumentType} for its type.
	 */
	public static ArgumentType makeOrchestraType(final Parameter par) {
		// "message" and "binary" get dedicated types, "anyURI" is treated as a plain string, and
		// every other name goes to SimpleType.lookup.
		final String typename = par.getType();
		if (TYPE_NAME_MESSAGE.equals(typename))
			return ArgumentTypes.MESSAGE;
		if (TYPE_NAME_BINARY.equals(typename))
			return SimpleTypes.BASE64BINARY;
		if ("anyURI".equals(typename))
			return SimpleTypes.STRING;
		return SimpleType.lookup(typename);
	}

	/** Derives a description from the given {@link Parameter}.
	 * @param par method parameter.
	 * @return text.
	 */
	public static String getDescription(final Parameter par) {
		final Doc doc = par.getDoc();
		if (doc == null)
			return null;
		
		return doc.getTitle();
	}
	
	/** Converts the rest parameter description into an Orchestra description.
	 * @param par WADL parameter object.
	 * @param text text.
	 */
	public static void setDescription(final Parameter par, final String text) {
		Doc doc = par.getDoc();
		
		// Clearing the text removes only the title when the doc has content, and removes the whole
		// doc when it has none, so no empty doc is left on the parameter.
		if (text == null || text.isEmpty()) {
			if (doc != null) {
				if (doc.getContent() == null)
					par.setDoc(null);
				else
					doc.setTitle(null);
			}
		} else {
			if (doc == null) {
				doc = new Doc(text);
				par.setDoc(doc);
			} else
				doc.setTitle(text);
		}
	}
	
	/**
	 * A URL input is appended only when no collected parameter is already called "URL". Names have
	 * their dashes removed first, so a WADL parameter "U-R-L" also counts. The added URL is a
	 * required string input.
	 */
	public static List<emds.util.type.Parameter> getServiceParameters(final Resource resource, final AbstractMethod method) {
		final List<emds.util.type.Parameter> result = getParameters(resource, method);
		for (final emds.util.type.Parameter par : result) {
			if ("URL".equals(par.getName()))
				return result;
		}
		result.add(new emds.util.type.Parameter("URL", SimpleTypes.STRING,
				UsagePattern.INPUT, true, "HTTP request url"));
		return result;
	}

	public static List<emds.util.type.Parameter> getParameters(final Resource resource, final AbstractMethod method) {
		final List<emds.util.type.Parameter> result = new ArrayList<emds.util.type.Parameter>();

		getResourceParameters(resource, result);

		final Request request = method.getRequest();
		if (request != null) {
			getRequestParameters(request, result);
			
			// Requests that allow dynamic query parameters get one extra required input holding a
			// property map.
			if (request.isDynamicQueryParameters())
				result.add(new emds.util.type.Parameter("DYNAMIC_QUERY_PARAMETERS",
						PropertyTypes.PROPERTYMAP, UsagePattern.INPUT, true, "dynamic query parameters"));
		}

		final Response response = method.getResponse();
		if (response != null)
			getResponseParameters(response, result);

		return result;
	}

	public static void getResourceParameters(final Resource resource,
			final List<emds.util.type.Parameter> result) {
		final UsagePattern usage = UsagePattern.INPUT;
		for (final Parameter par : resource.getParameters()) {
			result.add(makeParameter(par, usage));
		}
	}
	
	/**
	 * All request and representation parameters become inputs. A single MSG input is added if at
	 * least one representation has a media type and none of its parameters has query or plain
	 * style. For example, a JSON representation with no parameters adds MSG, while a form
	 * representation with query parameters does not.
	 */
	public static void getRequestParameters(final Request request,
			final List<emds.util.type.Parameter> result) {
		final UsagePattern usage = UsagePattern.INPUT;
		for (final Parameter par : request.getParameters()) {
			result.add(makeParameter(par, usage));
		}
		boolean hasMessage = false;
		for (final Representation repr : request.getRepresentations()) {
			final String mediaType = repr.getMediaType();
			boolean hasContentParameters = false;
			for (final Parameter par : repr.getParameters()) {
				if (par.getStyle() == ParameterStyle.query
						|| par.getStyle() == ParameterStyle.plain)
					hasContentParameters = true;
				result.add(makeParameter(par, usage));
			}

			if (mediaType != null && !hasContentParameters)
				hasMessage = true;
		}
		if (hasMessage)
			result.add(new emds.util.type.Parameter("MSG", PropertyTypes.MESSAGE, usage,
					true, "HTTP request content"));
	}

	/**
	 * Response parameters become outputs. One MSG output is added if any representation has a
	 * media type, and the status code output is always appended as not required.
	 */
	public static void getResponseParameters(final Response response,
			final List<emds.util.type.Parameter> result) {
		final UsagePattern usage = UsagePattern.OUTPUT;
		for (final Parameter par : response.getParameters()) {
			result.add(makeParameter(par, usage));
		}
		boolean hasMessage = false;
		for (final Representation repr : response.getRepresentations()) {
			final String mediaType = repr.getMediaType();
			if (mediaType != null)
				hasMessage = true;
		}
		if (hasMessage)
			result.add(new emds.util.type.Parameter("MSG", PropertyTypes.MESSAGE, usage,
					true, "HTTP response content"));
		result.add(new emds.util.type.Parameter(VAR_STATUSCODE, SimpleTypes.INT, usage,
				false, "Optional HTTP status code"));
	}

	private static emds.util.type.Parameter makeParameter(final Parameter par,
			final UsagePattern usage) {
		// Repeating parameters are typed as string whatever their declared type, e.g. a repeating
		// int becomes STRING. The name loses its dashes, and the required flag and doc title are
		// carried over.
		final ArgumentType type = par.isRepeating() ? SimpleTypes.STRING
				: makeOrchestraType(par);
		return new emds.util.type.Parameter(makeVariableName(par.getName()), type, usage,
				par.isRequired(), getDescription(par));
	}

	/** Makes a unique method name for the given resource and method
	 * @param resource Ressource aus der WADL.
	 * @param method Methode des Ressourceobjekts.
	 * @return Name für die Methode
	 */
	public static String getUniqueMethodName(Resource resource, AbstractMethod method) {
		// For example method "GET" on path "items/{id}" gives "GET_items/{id}"; names are unique
		// only as far as method and path pairs are distinct.
		final StringBuilder builder = new StringBuilder(80);
		builder.append(method.getName());
		builder.append('_');
		builder.append(resource.getPath());
		return builder.toString();
	}

	/**
	 * Appends URI-template query expansions to the resource path. For example, path "/items" with
	 * query parameters a and a repeating b gives "/items{?a}{&b*}". Only request-level parameters
	 * of query style are used, and none at all when the body is a form.
	 */
	public static String createUrlTemplateString(final Resource resource,
			final Request request) throws ConfigurationException {
		final StringBuilder builder = new StringBuilder();
		builder.append(resource.getPath());

		if (request != null && isAddQueryParametersToURL(request)) {
			boolean queryParAdded = false;
			for (final Parameter par : request.getParameters()) {
				switch (par.getStyle()) {
				case query:
					builder.append('{');
					builder.append(queryParAdded ? '&' : '?');
					builder.append(par.getName());
					// The '*' explode modifier lets a repeating parameter expand to one name=value
					// pair per value.
					if (par.isRepeating())
						builder.append('*');
					builder.append('}');
					queryParAdded = true;
					break;
				default:
					break;
				}
			}
		}
		return builder.toString();
	}

	public static boolean isAddQueryParametersToURL(final Request request) {
		// Only the first representation decides; a request without representations always gets
		// query parameters in the URL.
		if (request.hasRepresentations()) {
			final Representation repr = request.getRepresentations().get(0);
			final String mediaType = repr.getMediaType();
			if (X_WWW_FORM_URLENCODED.equals(mediaType)
					|| MULTIPART_FORM_DATA.equals(mediaType)) {
				return false;
			}
		}
		return true;
	}
	
}
