package emds.util;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Serializes a DOM tree to an XML string through an {@link XMLStreamWriter}.
 * 
 * <p> Only standard StAX methods are used for output generation. Currently supported:
 * <ul>
 * <li>XML Text elements</li>
 * <li>XML Namespaces</li>
 * <li>XML Tag attributes</li>
 * </ul>
 * 
 * However the processing instructions and DTD will be serialized as Strings hence
 * parsing of them is not performed
 *
 */
public class Dom2StaxSerializer {

	protected final XMLStreamWriter mWriter;

	/**
	 * Encoding written in the XML declaration
	 */
	private final String encoding;
	
	/**
	 * Whether the writer repairs namespaces itself.
	 */
	private final boolean mRepairing;

	/**
	 * Under some conditions, we want some linefeeds for indentation.
	 */
	private boolean insertNewlines;

	
	/**
	 * Default namespace flag. When set to <code>true</code> then 
	 * elements are written without their prefixes, bound to
	 * the default namespace
	 */
	private boolean useDefaultNamespace;
	
	/**
	 * String representing DTD Declaration 
	 */
	private String dtDecl; 
	
	/**
	 * String representing processing instruction
	 */
	private String piText;
	
	private int depth = 0;
	
	private int lastType;

	public Dom2StaxSerializer(XMLStreamWriter sw, String encoding) {

		mWriter = sw;
		this.encoding = encoding;
		// A writer that does not report the property, or reports a non-Boolean, is treated as
		// non-repairing.
		Object o = sw.getProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES);
		mRepairing = (o instanceof Boolean) && ((Boolean) o).booleanValue();
	}

	/**
	 * Method to indicate whether some auto-inserted white space
	 * is to be used or not. White space may sometimes be useful,
	 * because Stax (and raw XML) will not automatically add any
	 * white space. Usefulness is mostly for human-oriented
	 * output, not so much for machine processing.
	 *
	 * @param insertNewlines If true, will add feeds/indentation
	 *                 in couple of spots to make output more readable; if false,
	 *                 won't add any
	 */
	public void setInsertNewlines(boolean insertNewlines) {

		this.insertNewlines = insertNewlines;
	}

	/**
	 * Method that changes the way element namespaces are handled: if true,
	 * element prefixes are dropped and the elements are written with default
	 * namespace declarations; namespace declaration attributes of the input
	 * are then not copied.
	 */
	public void setUseDefaultNamespace(boolean useDefaultNamespace) {

		this.useDefaultNamespace = useDefaultNamespace;
	}
	
	/**
	 * Takes only the content of the declaration; output wraps it, so "html" is written as
	 * <!DOCTYPE html>.
	 */
	public void setDTD(String dtDecl) {
		this.dtDecl = dtDecl;
	}
	
	/**
	 * The whole string is passed as the processing instruction target, with no separate data part.
	 */
	public void setPI(String piText) {
		this.piText = piText;
	}

	/**
	 * Method for doing actual serialization of specified DOM tree.
	 * The writer is closed afterwards.
	 *
	 * @param doc      DOM document to serialize
	 * @param xmlVersion Output XML version string parameter which may be <code>null</code>
	 */
	public void output(Document doc, String xmlVersion) throws XMLStreamException {

		mWriter.writeStartDocument(encoding, xmlVersion);
		
		if (insertNewlines) {
			mWriter.writeCharacters("\n"); // document level
		}
		
		// Add DTD if we have non-empty DTD Header
		if (dtDecl != null && !dtDecl.isEmpty()) {
			String documentTypeDecl = String.format("<!DOCTYPE %s>", dtDecl);
			mWriter.writeDTD(documentTypeDecl);
			if (insertNewlines) {
				mWriter.writeCharacters("\n"); // document level
			}
		}
		
		if (piText != null && !piText.isEmpty()) {
			mWriter.writeProcessingInstruction(piText);
			if (insertNewlines) {
				mWriter.writeCharacters("\n"); // document level
			}
		}
		
		if (insertNewlines) {
			depth = 0;
			lastType = Node.DOCUMENT_NODE;
		}
		// Starts with only the xml and xmlns prefixes bound, so when not repairing the first
		// namespaced element declares its namespace.
		NsStack nsStack = new NsStack();
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
			doOutputNode(n, nsStack);
		}
		mWriter.writeEndDocument();
		if (insertNewlines) {
			mWriter.writeCharacters("\n"); // document level
		}
		// The writer is closed here, so one serializer instance produces one document.
		mWriter.close();
	}

	/**
	 * Indents only after an element, so text and comments in mixed content get no added white
	 * space. At depth 2 this writes a newline followed by four spaces.
	 */
	private void checkNewline()
			throws XMLStreamException {

		if (insertNewlines && (lastType == Node.ELEMENT_NODE)) {
			StringBuilder sb = new StringBuilder(depth + 1);
			sb.append('\n');
			for (int i = 0; i < depth; ++i) {
				sb.append("  "); // two spaces per level
			}
			mWriter.writeCharacters(sb.toString());
		}
	}

	private void doOutputElement(Element elem, NsStack nsStack)
			throws XMLStreamException {

		checkNewline();
		// The stack received from the parent is shared; it is copied before the first added
		// binding, so new bindings stay within this element and its children and never reach its
		// siblings.
		boolean sharedNsStack = true; // to avoid unnecessary copying
		String elemPrefix = null;
		if (!useDefaultNamespace) {
			/* Keep the element's own prefix
			 */
			elemPrefix = elem.getPrefix();
		}
		String elemUri = elem.getNamespaceURI();
		Node n = elem.getFirstChild();
		boolean hasChildren = (n != null);
		if (elemUri != null) { // got a namespace...
			// A namespaced element with no prefix is in the default namespace, kept as the empty
			// prefix.
			if (elemPrefix == null) {
				elemPrefix = "";
			}
			if (mRepairing && !useDefaultNamespace) {
				/* No need to explicitly declare anything; but need to let
				 * the writer figure out how to declare stuff...
				 */
			} else if (!nsStack.hasBinding(elemPrefix, elemUri)) {
				// The binding is set before the start tag; the matching xmlns attribute can only
				// be written after the tag, further below.
				if (elemPrefix.isEmpty()) {
					mWriter.setDefaultNamespace(elemUri);
				} else {
					mWriter.setPrefix(elemPrefix, elemUri);
				}
			}
			String localName = elem.getLocalName();
			// Childless elements are written as empty elements, which get no end tag at the end of
			// this method.
			if (hasChildren) {
				if (elemPrefix.isEmpty()) { // implied default NS
					mWriter.writeStartElement(elemUri, localName);
				} else {
					mWriter.writeStartElement(elemPrefix, localName, elemUri);
				}
			} else {
				if (elemPrefix.isEmpty()) { // implied default NS
					mWriter.writeEmptyElement(elemUri, localName);
				} else {
					mWriter.writeEmptyElement(elemPrefix, localName, elemUri);
				}
			}
			// Any namespace declarations to output?
			if (mRepairing && !useDefaultNamespace) {
				/* no need, the writer will handle it automatically
				 */
			} else if (!nsStack.hasBinding(elemPrefix, elemUri)) {
				if (sharedNsStack) {
					nsStack = nsStack.copyInstance();
					sharedNsStack = false;
				}
				nsStack.addBinding(elemPrefix, elemUri);
				if (elemPrefix.isEmpty()) {
					mWriter.writeDefaultNamespace(elemUri);
				} else {
					mWriter.writeNamespace(elemPrefix, elemUri);
				}
			}
		} else { // nope, no ns
			String tagName = elem.getTagName();
			if (hasChildren) {
				mWriter.writeStartElement(tagName);
			} else {
				mWriter.writeEmptyElement(tagName);
			}
		}
		// Depth rises before the children so their newlines are indented one level deeper.
		lastType = Node.ELEMENT_NODE;
		++depth;
		// StAX accepts attributes and namespace declarations only directly after the start tag, so
		// they are all written before any child.
		NamedNodeMap attrs = elem.getAttributes();
		int len = attrs.getLength();
		for (int i = 0; i < len; ++i) {
			Attr attr = (Attr) attrs.item(i);
			String aPrefix = attr.getPrefix();
			String value = attr.getValue();
			if (aPrefix == null) {
				aPrefix = "";
			}
			if (aPrefix.isEmpty()) {
				// no prefix...
				String aName = attr.getName(); // non-ns name, for ns defs
				String aNsUri = attr.getNamespaceURI();
				// An unprefixed "xmlns" attribute in the XMLNS namespace declares the default
				// namespace. It is copied only when neither repairing nor using default
				// namespaces, and only if the scope does not already bind it to this URI.
				if (aName.equals("xmlns") && XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(aNsUri)) {
					if (!useDefaultNamespace) {
						/* No need to output, except when writer can't
						 * handle repairing...
						 */
						if (!mRepairing) {
							/* but need to change namespace (this is just
							 * for the element itself)
							 */
							if (!nsStack.hasBinding(aPrefix, value)) {
								if (sharedNsStack) {
									nsStack = nsStack.copyInstance();
									sharedNsStack = false;
								}
								nsStack.addBinding(aPrefix, value);
								mWriter.setPrefix(aPrefix, value);
								mWriter.writeNamespace(aPrefix, value);
							}
						}
					}
				} else { // real attribute w/o prefix
					mWriter.writeAttribute(aName, value);
				}
			} else { // got prefix...
				// If we get this, then the prefix must be actually bound...
				String ln = attr.getLocalName();
				String aNsUri = attr.getNamespaceURI();
				// Prefixed "xmlns:p" declarations are copied under the same conditions as the
				// default one above.
				if (aPrefix.equals("xmlns") && XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(aNsUri)) {
					if (!useDefaultNamespace) {
						if (!mRepairing) {
							// Not repairing, so need to check, change NS
							if (!nsStack.hasBinding(ln, value)) {
								if (sharedNsStack) {
									nsStack = nsStack.copyInstance();
									sharedNsStack = false;
								}
								nsStack.addBinding(ln, value);
								mWriter.setPrefix(ln, value);
								mWriter.writeNamespace(ln, value);
							}
						}
					}
				} else { // real attribute with a full QName
					/* Ok, not a namespace declaration, but first,
					 * we may need to declare the binding:
					 */
					if (mRepairing) {
						/* no need, the writer will handle it automatically
						 */
					} else if (!nsStack.hasBinding(aPrefix, aNsUri)) {
						// When not repairing, the attribute's prefix is declared here unless the
						// scope already binds it to this URI.
						if (sharedNsStack) {
							nsStack = nsStack.copyInstance();
							sharedNsStack = false;
						}
						nsStack.addBinding(aPrefix, aNsUri);
						mWriter.setPrefix(aPrefix, aNsUri);
						mWriter.writeNamespace(aPrefix, aNsUri);
					}
					mWriter.writeAttribute(aPrefix, aNsUri, ln, value);
				}
			}
		}
		while (n != null) {
			doOutputNode(n, nsStack);
			/* A child element may have changed the default namespace,
			 * restore the one of this element.
			 */
			if ((Node.ELEMENT_NODE == n.getNodeType())
					&& !mRepairing && elemUri != null && elemPrefix.isEmpty()) {
				mWriter.setDefaultNamespace(elemUri);
			}
			n = n.getNextSibling();
		}
		// Depth drops first so the end tag is indented at the element's own level; a child of the
		// root closes after a newline and two spaces.
		--depth;
		if (hasChildren) {
			checkNewline();
			mWriter.writeEndElement();
		}
		/* Elements are NOT to be followed by linefeeds, to ensure that
		 * no extra white space is added inside elements (which would be
		 * unwanted for 'mixed' contents)
		 */
		lastType = Node.ELEMENT_NODE;
	}

	private void doOutputNode(Node node, NsStack nsStack) throws XMLStreamException {

		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				doOutputElement((Element) node, nsStack);
				break;
			case Node.CDATA_SECTION_NODE:
				mWriter.writeCData(node.getNodeValue());
				lastType = node.getNodeType();
				break;
			case Node.COMMENT_NODE:
				mWriter.writeComment(node.getNodeValue());
				lastType = node.getNodeType();
				break;
			case Node.TEXT_NODE:
				mWriter.writeCharacters(node.getNodeValue());
				lastType = node.getNodeType();
				break;
			case Node.ENTITY_REFERENCE_NODE:
				mWriter.writeEntityRef(node.getNodeName());
				lastType = node.getNodeType();
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
                String target = node.getNodeName();
                String data = node.getNodeValue();
                if (data == null || data.length() == 0) {
                    mWriter.writeProcessingInstruction(target);
                } else {
                    mWriter.writeProcessingInstruction(target, data);
                }
                // This newline is written wherever the instruction occurs, also inside elements.
                if (insertNewlines) {
                    mWriter.writeCharacters("\n"); // document level
                }
                lastType = node.getNodeType();
				break;
				
			case Node.DOCUMENT_TYPE_NODE:
				mWriter.writeDTD(buildDTD((DocumentType) node));
				lastType = node.getNodeType();
				break;
			// Any other node type aborts serialization.
			default:
				throw new XMLStreamException("Unrecognized or unexpected node class: " + node.getClass().getName());
		}
	}

	private String buildDTD(DocumentType doctype) {
	
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE ");
		sb.append(doctype.getName());	
		String pubId = doctype.getPublicId();
		String sysId = doctype.getSystemId();
		// A public identifier is always followed by the system identifier; a system identifier
		// alone uses SYSTEM. For name "note" and system id "note.dtd" this yields <!DOCTYPE note
		// SYSTEM "note.dtd">.
		if (pubId != null && pubId.length() != 0) { 
			sb.append(" PUBLIC \"");
			sb.append(pubId);
			sb.append("\" \"");
			sb.append(sysId);
			sb.append('"');
		} else if (sysId != null && sysId.length() > 0) {
			sb.append(" SYSTEM \"");
			sb.append(sysId);
			sb.append('"');
		}
		
		// A non-empty internal subset is appended in square brackets before the closing '>'.
		String intSubset = doctype.getInternalSubset();
		if (intSubset != null && intSubset.length() > 0) {
			sb.append(" [");
			sb.append(intSubset);
			sb.append(']');
		}
		
		sb.append('>');
		return sb.toString();
	}
	
	/**
	 * Helper class for keeping track of namespaces as they are added
	 * and removed from scope. Needed to avoid writing duplicate
	 * binding declarations if input has duplicates coming
	 * from higher-level scope.
	 */
	private final static class NsStack {

		/**
		 * Flat array of prefix/URI pairs, prefix at even and URI at odd index; mEnd is the number
		 * of slots in use.
		 */
		private String[] mNsData;
		private int mEnd = 0;

		/**
		 * The trailing empty pair is spare capacity beyond mEnd, not a binding.
		 */
		public NsStack() {
			// the xml and xmlns prefixes are always bound
			this(new String[]{
					"xml",
					XMLConstants.XML_NS_URI,
					XMLConstants.XMLNS_ATTRIBUTE,
					XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
					"",
					""
			}, 4);
		}

		private NsStack(String[] data, int end) {
			mNsData = data;
			mEnd = end;
		}

		/**
		 * The copy shares the array: its additions land past the original's mEnd, which the
		 * original never reads, and an element adds its own bindings before any child copies the
		 * stack.
		 */
		public NsStack copyInstance() {
			return new NsStack(mNsData, mEnd);
		}

		/**
		 * Scans from the newest pair, so the innermost binding of a prefix decides; a prefix bound
		 * to another URI, or not bound at all, gives false.
		 */
		public boolean hasBinding(String prefix, String uri) {
			// Let's assume list is small enough we actually benefit from scanning:
			for (int i = mEnd - 2; i >= 0; i -= 2) {
				if (mNsData[i].equals(prefix)) {
					return mNsData[i + 1].equals(uri);
				}
			}
			return false;
		}

		public void addBinding(String prefix, String uri) {
			if (prefix == null) {
				prefix = "";
			}
			// Doubles when full: the 6 initial slots grow to 12 when the fourth pair is added.
			if (mEnd >= mNsData.length) {
				String[] old = mNsData;
				mNsData = new String[old.length * 2];
				System.arraycopy(old, 0, mNsData, 0, old.length);
			}
			mNsData[mEnd] = prefix;
			mNsData[mEnd + 1] = uri;
			mEnd += 2;
		}
	}
}
