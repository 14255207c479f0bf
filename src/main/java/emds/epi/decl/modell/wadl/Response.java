/*
 * Holds one WADL response: its status codes, an optional doc, its parameters and its
 * representations, read from and written back to XML. initFrom consumes child start tags from an
 * XMLImporter until the response end tag. export writes them back in a fixed order: status
 * attribute, doc, parameters, representations. After a response is built or copied, initTree links
 * it to its owning method and passes itself down as owner of each parameter and representation.
 * Absent lists are kept as null, and the getters then return an empty list so callers can iterate
 * without null checks.
 */
package emds.epi.decl.modell.wadl;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class Response implements WadlModelNode {
	private Doc doc;

	private List<Integer> statusCodes;

	private List<Representation> representations;

	private List<Parameter> parameters;

	/**
	 * Set only by initTree and not copied by the copy constructor, so a copied response has no
	 * owner until initTree runs on it.
	 */
	private transient AbstractMethod owner;

	/**
	 * Starts a response with exactly one representation; doc, status codes and parameters stay
	 * null.
	 */
	public Response(final Representation repr) {
		representations = new ArrayList<Representation>(1);
		representations.add(repr);
	}

	@Override
	public String toString() {
		return "Response";
	}

	/**
	 * Deep copy: doc, each parameter and each representation are copied through their own copy
	 * constructors, and status codes are copied into a new list. Lists that are empty in the
	 * source stay null here.
	 */
	public Response(final Response src) {
		if (src.doc != null)
			doc = new Doc(src.doc);
		setStatusCodes(src.getStatusCodes());

		if (src.getParameterCount() > 0) {
			parameters = new ArrayList<Parameter>(src.getParameterCount());
			for (final Parameter par : src.getParameters())
				parameters.add(new Parameter(par));
		}
		if (src.hasRepresentations()) {
			representations = new ArrayList<Representation>(src
					.getRepresentationCount());
			for (final Representation repr : src.getRepresentations())
				representations.add(new Representation(repr));
		}
	}

	public Doc getDoc() {
		return doc;
	}

	public void setDoc(final Doc doc) {
		this.doc = doc;
	}

	public int getRepresentationCount() {
		return representations == null ? 0 : representations.size();
	}

	public boolean hasRepresentations() {
		return representations != null && !representations.isEmpty();
	}

	/**
	 * Returns the internal list itself, so changes made through it change this response; when none
	 * is set, the empty list is immutable.
	 */
	public List<Representation> getRepresentations() {
		if (representations == null)
			return Collections.emptyList();
		return representations;
	}

	/**
	 * Copies into a new list so later changes to the caller's list do not reach this response;
	 * null clears the representations.
	 */
	public void setRepresentations(final List<Representation> representations) {
		if (representations != null)
			this.representations = new ArrayList<Representation>(
					representations);
		else
			this.representations = null;
	}

	public int getParameterCount() {
		return parameters == null ? 0 : parameters.size();
	}

	public List<Parameter> getParameters() {
		if (parameters == null)
			return Collections.emptyList();
		return parameters;
	}

	public void setParameters(final List<Parameter> parameters) {
		if (parameters != null)
			this.parameters = new ArrayList<Parameter>(parameters);
		else
			this.parameters = null;
	}

	public List<Integer> getStatusCodes() {
		if (statusCodes == null)
			return Collections.emptyList();
		return statusCodes;
	}

	public void setStatusCodes(final List<Integer> statusCodes) {
		if (statusCodes != null)
			this.statusCodes = new ArrayList<Integer>(statusCodes);
		else
			this.statusCodes = null;
	}

	/**
	 * Joins the codes with single spaces, e.g. [200, 404] gives "200 404"; the capacity of 4 per
	 * code allows three digits plus a separator. index++ > 0 puts the space before every code but
	 * the first.
	 */
	public String getStatusCodesAsString() {
		if (statusCodes == null || statusCodes.isEmpty())
			return "";

		final StringBuilder builder = new StringBuilder(4 * statusCodes.size());
		int index = 0;
		for (final Integer icode : statusCodes) {
			if (index++ > 0)
				builder.append(' ');
			builder.append(icode);
		}
		return builder.toString();
	}

	/**
	 * Parses a whitespace-separated list as found in the status attribute. Null or empty input
	 * clears the codes. Commas are rejected outright rather than treated as separators.
	 */
	public void setStatusCodes(final String codes) throws ConfigurationException {
		if (codes == null || codes.isEmpty())
			statusCodes = null;
		else {
			if (codes.indexOf(',') >= 0)
				throw new ConfigurationException(
						"status codes must be separated only by whitespace");

			// split on a single whitespace character yields empty tokens for runs or leading
			// whitespace, e.g. "200  404" gives ["200", "", "404"]; these are skipped below, so
			// input of only spaces leaves an empty, non-null list.
			final String[] codesArray = codes.split("\\s");
			statusCodes = new ArrayList<Integer>(codesArray.length);
			for (final String code : codesArray) {
				if (code.isEmpty())
					continue;
				try {
					// Any token that is not a decimal integer, e.g. "2xx", aborts the whole parse
					// with a ConfigurationException naming that token; codes added before it
					// remain in the new list.
					final Integer icode = new Integer(code);
					statusCodes.add(icode);
				} catch (final NumberFormatException e) {
					throw new ConfigurationException("Invalid status code "
							+ code);
				}
			}
		}
	}

	public boolean hasStatusCodes() {
		return statusCodes != null && !statusCodes.isEmpty();
	}

	@Override
	public WadlModelNode getChild(int index) {
		return null;
	}

	@Override
	public int indexOf(WadlModelNode child) {
		return 0;
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public int removeChild(WadlModelNode child) {
		return -1;
	}

	@Override
	public int addChildNode(WadlModelNode newNode) {
		return -1;
	}

	@Override
	public void initTree(final WadlModelNode owner) {
		// The cast requires the owner to be an AbstractMethod and throws ClassCastException
		// otherwise.
		this.owner = (AbstractMethod) owner;
		for (final Parameter par : getParameters())
			par.initTree(this);
		for (final Representation repr : getRepresentations())
			repr.initTree(this);
	}

	@Override
	public AbstractMethod getOwner() {
		return owner;
	}

	@Override
	public void export(XMLExporter writer) throws XMLStreamException {
		writer.startElement("response");
		if (hasStatusCodes())
			writer.writeAttribute("status", getStatusCodesAsString());

		if (doc != null)
			doc.export(writer);

		writer.writeParameters(getParameters());

		for (final Representation representation : getRepresentations()) {
			representation.export(writer);
		}

		writer.endElement();
	}

	public Response() {}

	public static Response readFrom(final XMLImporter reader) throws XMLStreamException, ConfigurationException {
		final Response response = new Response();
		response.initFrom(reader);
		return response;
	}

	/**
	 * Expects the reader positioned on the response start tag; the status attribute must be read
	 * before the cursor moves on. Both lists are replaced by fresh empty lists, so after an import
	 * they are non-null even when the element has no children.
	 */
	public void initFrom(final XMLImporter reader) throws XMLStreamException, ConfigurationException {
		final String codes = reader.getAttribute("status");
		if (codes != null)
			setStatusCodes(codes);
		representations = new ArrayList<Representation>();
		parameters = new   ArrayList<Parameter>();

		// nextTag returns START_ELEMENT for each child and END_ELEMENT once the response end tag
		// is reached, leaving the cursor there for the caller's end-tag check.
		while(reader.readNextTag() == XMLEvent.START_ELEMENT) {
			if (reader.currentElementIs("doc")) {
				setDoc(Doc.readFrom(reader));
				// Each child reader must leave the cursor on its own end tag; requireEndTag throws
				// otherwise, so a malformed child stops the import.
				reader.requireEndTag("doc");
			}
			if (reader.currentElementIs("param")) {
				final Parameter param = Parameter.readParameterFrom(reader);
				reader.requireEndTag("param");
				parameters.add(param);
			}
			if (reader.currentElementIs("representation")) {
				final Representation representation = Representation.readFrom(reader);
				reader.requireEndTag("representation");
				representations.add(representation);
			}
		}
	}

}
