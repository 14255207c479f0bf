/*
 * Keeps an XML schema as raw bytes alongside two views of it: a lightweight MessageTypeProxy
 * parsed from the bytes, and a fully decoded RootElementDef tree. Property getters use the tree
 * when one exists and otherwise fall back to the proxy. Edits to the tree set the changed flag,
 * and getContentBytes writes them back into the bytes lazily through serializeChanges. Loading
 * paths such as initFrom, readFromExternal and updateMessageTypeProxy rebuild the proxy and drop
 * the tree, so the next getContentTree decodes the bytes again. External persistence writes the
 * schema bytes, followed for imported types by a trailer holding a marker, a version, the import
 * reference and the revision.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.ContentVisitor;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.TypeDecoder;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XML schema.
 * 
 */
public class MessageType extends ScenarioElementImpl implements ExternalPersistence, ImportableScenarioElement {

	/**
	 * Written after the marker in writeToExternal; readFromExternal reads this byte and discards
	 * it.
	 */
	static final byte CURRENT_VERSION = 1;
	
	/**
	 * A single zero byte that separates the schema bytes from the import trailer; readFromExternal
	 * treats everything before its first occurrence as schema.
	 */
	public static final byte[] MARK_BYTES = new byte[] { (byte) 0 };

	public static Logger logger = Logger.getLogger("emds.epi");
	
	/**
	 * Keys and values that setInfoProperties writes into the scenario element info.
	 */
	public static final String GENIDOCTYP_PROP = "GENIDOCTYP";
	public static final String SUBTYPE_IDOC = "IDOC";
	public static final String SUBTYPE_RFC = "RFC";
	
	public static final String IS_BOTYPE_PROP = "isBoType";
	
	public static final String IS_CSVTYPE_PROP = "isCSVType";
	
	public static final String DEFAULT_FORMAT_PROP="defaultFormat";

	/** Type name for display and exceptions. */
	public static final String TYPE_NAME = "MessageType";

	/**
	 * Serialized schema; it matches the tree only when changed is false.
	 */
	private byte[] schema;
	/**
	 * Proxy parsed from the schema bytes, answering property getters while treeTypeDef is null.
	 */
	private MessageTypeProxy treeProperties;
	/**
	 * Decoded tree, null until decoded; when non-null it takes precedence in every getter.
	 */
	private RootElementDef treeTypeDef;
	/**
	 * True while the tree holds edits not yet written into schema.
	 */
	private boolean changed;
	/**
	 * True when the tree was decoded with a depth limit, which makes getContentTree decode it
	 * again in full.
	 */
	private boolean partialTree;

	public MessageType(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}


	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if(isTypeImported()) {
			for (Reference<XMLSchema> schemaRef : getReferencedSchemas()) {
				referenceList.add(schemaRef);
			}
		}
	}
	
	public void setContent(RootElementDef rootElementDef) {
		setContent(rootElementDef, -1);
	}

	/**
	 * A maxDepth of -1 means unlimited, and any other value marks the tree as partial; the schema
	 * bytes are left stale until serializeChanges runs.
	 */
	public void setContent(RootElementDef rootElementDef, int maxDepth) {
		treeTypeDef = rootElementDef;
		changed = true;
		partialTree = maxDepth != -1;
	}
	
	/**
	 * Returns an expanded tree representation of this message type.
	 * If this message type had been imported from another process scenario, all 
	 * references in will be expanded / patch out.
	 * @param scenarioReader the process scenario to expand references from
	 * @return an expanded tree representation of this message type
	 * @throws EpiBaseException
	 */
	public RootElementDef getContentTree(ProcessScenarioReader scenarioReader) throws EpiBaseException {
		// A partial tree is replaced by a full one. For example, after
		// initFromXMLSchemaDocument(bytes, 3) the first call here decodes again with no depth
		// limit and with the scenario reader.
		if (treeTypeDef == null || partialTree) {
			expandContentTree(scenarioReader);
		}
		
		return treeTypeDef;
	}
	
	private void expandContentTree(ProcessScenarioReader scenarioReader) throws EpiBaseException {
		// Decodes from the stored bytes with the scenario reader; setContent without a depth marks
		// the tree full and changed, so the next getContentBytes re-serializes it.
		InputStream input = new ByteArrayInputStream(schema);
		XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
		try {
			XMLStreamReader xmlReader = factory.createXMLStreamReader(input);
			TypeDecoder decoder = new TypeDecoder(xmlReader, true, "", processSenarioID, scenarioReader);
			setContent(decoder.decode());
			xmlReader.close();
		} catch (XMLStreamException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.couldn't_read_type_{0}", new Object[] { name }), e, false);
		}
	}
	

	public final void initFromXMLSchemaDocument(byte[] schema) throws XMLStreamException, IOException, EpiBaseException {
		initFromXMLSchemaDocument(schema, -1);
	}

	
	public final void initFromXMLSchemaDocument(byte[] schema, int maxDepth) throws XMLStreamException, IOException, EpiBaseException {
		// The bytes are stored before decoding, and the depth limit goes both to the decoder and
		// to setContent, so a limited decode is flagged as partial.
		this.schema = schema;
		InputStream input = new ByteArrayInputStream(schema);
		XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
		XMLStreamReader xmlReader = factory.createXMLStreamReader(input);
		TypeDecoder decoder = new TypeDecoder(xmlReader, true, "", processSenarioID);
		decoder.setMaxDepth(maxDepth);
		setContent(decoder.decode(), maxDepth);
		xmlReader.close();
		input.close();
	}

	
	public final void initFrom(byte[] schema) throws XMLStreamException, IOException {
		// The proxy is initialized before any field is assigned, so a parse failure leaves the
		// previous state untouched. On success the tree is dropped and changed is cleared because
		// the bytes are now authoritative.
		MessageTypeProxy proxy = new MessageTypeProxy();
		proxy.init(schema);
		treeProperties = proxy;
		this.schema = schema;
		changed = false;
		treeTypeDef = null;
	}
	
	
	public void initFrom(InputStream inputStream) throws XMLStreamException, IOException {
		initFrom(StreamHelper.readContent(inputStream));
	}

	
	public void serializeTo(OutputStream output) throws XMLStreamException, IOException {
		output.write(getContentBytes());
	}


	public MessageTypeProperties getProperties() {
		if (treeTypeDef != null) {
			// The tree itself serves as the properties object.
			return treeTypeDef;
		}
		
		return treeProperties;
	}

	
	public QName getMessageTypeRootName() {
		if (treeTypeDef != null) {
			return treeTypeDef.getName();
		}
		
		return treeProperties.getName();
	}


	public QName getMessageTypeQName() {
		if (treeTypeDef != null) {
			return treeTypeDef.getTypeQName();
		}
		
		return treeProperties.getTypeQName();
	}


	public String getMessageTypeTypeName() {
		if (treeTypeDef != null) {
			return treeTypeDef.getTypeName();
		}
		
		return treeProperties.getTypeName();
	}


	public String getMessageTypeNamespace() {
		if (treeTypeDef != null) {
			return treeTypeDef.getTargetNamespace();
		}
		
		return treeProperties.getTargetNamespace();
	}
	

	public boolean isElementFormQualified() {
		if (treeTypeDef != null) {
			return treeTypeDef.isElementFormQualified();
		}
		
		return treeProperties.isElementFormQualified();
	}
	
	
	public BasicNamespaceContext getNamespaceContext() {
		if (treeTypeDef != null) {
			return treeTypeDef.getNamespaceContext();
		}
		
		return treeProperties.getNamespaceContext();
	}

	public MessageFormat getDefaultFormat(){
		if (treeTypeDef != null) {
			// When the tree has no format, CSV or XML is derived and stored through
			// setDefaultFormat, so this getter can mark the type as changed. The proxy path
			// applies no such fallback.
			MessageFormat defaultFormat = treeTypeDef.getDefaultFormat();
			if (defaultFormat == null) {
				if (treeTypeDef.isCSVType()) {					
					defaultFormat = MessageFormat.CSV;
				} else {
					defaultFormat = MessageFormat.XML;
				}
				setDefaultFormat(defaultFormat);
			}
			return defaultFormat;
		}
		
		return treeProperties.getDefaultFormat();
	}
	
	public void setDefaultFormat(MessageFormat format) {
		// The format lives only in the tree, so without one this call does nothing.
		if (treeTypeDef == null) {
			return;
		}

		if (treeTypeDef.setDefaultFormat(format)) {
			changed = true;
		}
	}
	
	@Override
	public Reference<MessageType> getReference() {
		return new Reference<>(this);
	}


	@Override
	public final String getType() {
		return TYPE_NAME;
	}

	
	public byte[] getContentBytes() {
		// Pending tree edits are flushed first, so the returned bytes reflect the tree. The
		// internal array is returned.
		if (treeTypeDef != null) {
			serializeChanges();
		}
		
		return schema;
	}
	
	
	public boolean isExpandable() {
		if (treeTypeDef != null) {
			return treeTypeDef.isExpandable();
		}
		
		return treeProperties.isExpandable();
	}
	
	
	public boolean isTypeImported() {
		if (treeTypeDef != null) {
			return treeTypeDef.isTypeImported();
		}
		
		return treeProperties.isTypeImported();
	}
	
	
	public boolean isElementImported() {
		if (treeTypeDef != null) {
			return treeTypeDef.isElementImported();
		}
		
		return treeProperties.isElementImported();
	}
	
	
	public Collection<Reference<XMLSchema>> getReferencedSchemas() {
		if (treeTypeDef != null) {
			return treeTypeDef.getReferencedSchemas();
		}
		
		return treeProperties.getReferencedSchemas();
	}
	
	public Reference<XMLSchema> getIncludedSchema() {
		if (treeTypeDef != null) {
			return treeTypeDef.getIncludedSchema();
		}
		
		return treeProperties.getIncludedSchema();
	}
	
	/**
	 * Replaces the stored schema by the expanded serialization of the content tree.
	 * On failure the tree is rebuilt from the previous schema.
	 */
	public final void ensureEditableTree(ProcessScenarioReader scenario) throws EpiBaseException {
		// Makes sure a full tree exists before it is written out in expanded form.
		getContentTree(scenario);
		if (treeTypeDef == null) {
			return;
		}
		
		// The buffer is sized from the old schema plus 100 bytes, or 2000 bytes when there is
		// none; a 5000-byte schema gives 5100.
		int buflen = schema == null ? 2000 : schema.length + 100;
		ByteArrayOutputStream output = new ByteArrayOutputStream(buflen);
		XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
		try {
			XMLStreamWriter streamWriter = factory.createXMLStreamWriter(output, "ISO-8859-1");
			treeTypeDef.writeExpandedXMLMessageDocument("ISO-8859-1", streamWriter, false);
			streamWriter.close();
			byte[] content = output.toByteArray();
			// The expanded serialization replaces the stored bytes, while the tree is kept as it
			// is; changed is cleared because the bytes now match the tree.
			schema = content;
			changed = false;
		} catch (XMLStreamException se) {
			try {
				// Restores the tree from the old bytes, which sets changed again. A second failure
				// is only logged, and the original write error is the one thrown.
				initFromXMLSchemaDocument(schema, -1);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "failed to parse XML schema", e);
			}
			throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_expand_type"), se);
		}
	}
	
	/**
	 * Counts elements that are not simple and returns false once the count reaches maxCount.
	 */
	private class ComplexNodeCounter implements ContentVisitor {

		int count = 0;
		private final int maxCount;

		ComplexNodeCounter(int maxCount) {
			this.maxCount = maxCount;
		}

		@Override
		public boolean visit(XMLElementDef content) throws EpiBaseException {
			if (!content.isSimple()) {
				count++;
			}
			return count < maxCount;
		}

	};

	/**
	 * Returns true if this type is quite complex. 
	 * Mapping editors can react during construction and 
	 * suggest the partial view option.
	 * @return true if this type is big
	 */
	public boolean isVeryLarge() {
		if (treeTypeDef != null) {
			try {
				// With a limit of 20, a count above 19 means at least 20 complex nodes; a tree
				// with 19 returns false from here.
				ComplexNodeCounter counter = new ComplexNodeCounter(20);
				treeTypeDef.traverseTree(counter);
				return counter.count > 19;
				
			} catch (EpiBaseException e) {
				logger.log(Level.SEVERE, "failed to traverse type tree", e);
				// may throw on ensureEditableTree soon
			}
		}
		
		// Used when there is no tree or the traversal threw: a schema of more than 40000 bytes
		// counts as large.
		if (schema != null && schema.length > 40000) {
			return true;
		}
		return false;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setInfoProperties(ScenarioElementInfo info) {
		// The local changed shadows the field and reports only whether any info property changed.
		boolean changed = super.setInfoProperties(info);
		
		if (treeTypeDef == null) {
			// Without a tree, only the default format is published, falling back to XML when the
			// proxy has none.
			if(treeProperties != null) {
				MessageFormat defaultFormat = treeProperties.getDefaultFormat();
				if(defaultFormat == null) {
					defaultFormat = MessageFormat.XML;
				}
				if (info.setProperty(DEFAULT_FORMAT_PROP, defaultFormat.name())) {
					changed = true;
				}
			}
			return changed;
		}
		
		if (treeTypeDef.isBoType()) {
			if (info.setProperty(IS_BOTYPE_PROP, Boolean.toString(true))) {
				changed = true;
			}
		}
		
		boolean isCSV = treeTypeDef.isCSVType();
		if (isCSV) {
			if (info.setProperty(IS_CSVTYPE_PROP, Boolean.toString(true))) {
				changed = true;
			}
		}
		
		MessageFormat defaultFormat = treeTypeDef.getDefaultFormat();
		if(defaultFormat == null) {
			if (isCSV) {
				defaultFormat = MessageFormat.CSV;
				// The CSV default is set directly on the tree rather than through
				// setDefaultFormat, so the changed field is not set; an XML default is not stored
				// at all.
				treeTypeDef.setDefaultFormat(defaultFormat);
			} else {
				defaultFormat = MessageFormat.XML;
			}
		}
		if (info.setProperty(DEFAULT_FORMAT_PROP, defaultFormat.name())) {
			changed = true;
		}
		
		int childCount = treeTypeDef.getChildDefCount();
		// The IDoc subtype is only considered for roots with at most two child definitions.
		if (childCount > 2) {
			return changed;

		}

		String rootName = treeTypeDef.getSimpleName();
		// A root name containing IDOC_INBOUND_ASYNCHRONOUS is tagged RFC. Otherwise the first
		// child named IDOC tags it IDOC, and each child is cast on the assumption that it is an
		// XMLElementDef.
		if (rootName.contains("IDOC_INBOUND_ASYNCHRONOUS")) {
			if (info.setProperty(GENIDOCTYP_PROP, SUBTYPE_RFC)) {
				changed = true;
			}
			return changed;

		}
		for (BaseContentDef child : treeTypeDef.getChildDefs()) {
			XMLElementDef childDef = (XMLElementDef) child;
			String localName = childDef.getSimpleName();
			if (!localName.equals("IDOC")) {
				continue;
			}
			if (info.setProperty(GENIDOCTYP_PROP, SUBTYPE_IDOC)) {
				changed = true;
			}
			break;
		}
		
		return changed;
	}
	

	@Override
	public void readFromExternal(InputStream in) throws EpiBaseException {
		try {
			// The proxy is assigned before init, so if parsing fails it stays uninitialized. The
			// tree is not reset here. The import fields are only read when the marker is present;
			// otherwise they keep their previous values.
			BufferedInputStream buffered = new BufferedInputStream(in);
			
			// read content until marker
			StreamHelper.Result result = StreamHelper.readContentUntil(buffered, MARK_BYTES);
			schema = result.getContent();
			
			// create type proxy
			MessageTypeProxy proxy = new MessageTypeProxy();
			treeProperties = proxy;
			proxy.init(schema);
			
			// if marker found, there is import content
			if(result.isMarkerFound()) {
				// skip version
				buffered.read(); 
				
				importSource = StreamHelper.readReference(buffered, MessageType.class);
				importRevision = StreamHelper.readLong(buffered);
			}
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}
	

	@Override
	public void writeToExternal(OutputStream out) throws EpiBaseException {
		try {
			// Layout: the schema bytes, then for imported types only the marker, version byte,
			// reference and revision, so non-imported output carries no marker.
			serializeTo(out);
			
			if(importSource != null) {
				out.write(MARK_BYTES);
				out.write(CURRENT_VERSION);
				StreamHelper.writeReference(out, importSource);
				StreamHelper.writeLong(out, importRevision);
			}
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		}
	}
	
	
	@Override
	public void changeReferences(ProcessScenarioReader scenario, String scenarioIdentifier) throws EpiBaseException {
		// Without a tree, the bytes are rewritten by the updater and the proxy is rebuilt. With a
		// tree, the superclass updates it and serializeChanges writes the result back.
		if (treeTypeDef == null) {
			MessageTypeReferenceUpdater handler = new MessageTypeReferenceUpdater(scenarioIdentifier);
			handler.parse(schema);
			if (handler.foundReferences()) {
				schema = handler.getReplacedSchema();
			}
			updateMessageTypeProxy();

		} else {
			super.changeReferences(scenario, scenarioIdentifier);
			serializeChanges();
		}
	}
	
	private final void serializeChanges() {
		// Writes the non-expanded form in ISO-8859-1, unlike ensureEditableTree. On a write error,
		// changed stays true because it is cleared only after success.
		if (!changed) {
			return;
		}
		
		try {
			int buflen = schema == null ? 2000 : schema.length + 100;
			ByteArrayOutputStream output = new ByteArrayOutputStream(buflen);
			XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
			XMLStreamWriter streamWriter;
			streamWriter = factory.createXMLStreamWriter(output, "ISO-8859-1");
			treeTypeDef.writeXMLMessageDocument("ISO-8859-1", streamWriter, false);
			streamWriter.close();
			byte[] content = output.toByteArray();
			schema = content;
			
		} catch (XMLStreamException xse) {
			throw new IllegalStateException(xse);
		}
		
		changed = false;
	}
	
	
	/**
	 * Set by importFromOtherScenario or readFromExternal; null means the type is not imported.
	 */
	private Reference<?> importSource = null;
	private long importRevision = 0;
	
	@Override
	public long getImportRevision() {
		return importRevision;
	}

	
	@Override
	public void importFromOtherScenario(ScenarioElement other) throws EpiBaseException {
		// check the 'other' have same type as 'this'
		if (this.getClass() != other.getClass()) {
			throw new ConfigurationException("Invalid environment entry supplied. The elements must have the same type");
		}
		// The other type's stored bytes are copied into a new array, not through getContentBytes,
		// so edits pending in its tree are not included.
		MessageType mtOther = (MessageType) other;

		// store import source and revision number
		importRevision = other.getRevisionNumber();
		importSource = other.getReference();
		
		// copy schema
		schema = new byte[mtOther.schema.length];
		for (int i = 0; i < mtOther.schema.length; i++) {
			schema[i] = mtOther.schema[i];
		}
		
		// Rebuilding the proxy drops this type's tree, so the copied bytes become authoritative.
		updateMessageTypeProxy();
	}

	
	private void updateMessageTypeProxy() throws TechnicalException {
		MessageTypeProxy proxy = new MessageTypeProxy();
		// If init fails, the exception leaves treeTypeDef in place, because the reset to null runs
		// only after success.
		treeProperties = proxy;
		try {
			proxy.init(schema);
		} catch (Exception e) {
			throw new TechnicalException("Faild to load message type", e, true);
		}
		treeTypeDef = null;
}
	

	@Override
	public boolean isImported() {
		return importSource != null;
	}
	

	@Override
	public Reference<?> getImportSource() {
		return importSource;
	}


	@Override
	public void updateReferences(ProcessScenarioReader scenario, ReferenceTranslator referenceTranslator) throws EpiBaseException {
		// The group reference is translated first; the schema is then rewritten from the stored
		// bytes.
		setGroup((Reference) referenceTranslator.translateReference(getGroup()));
		
		// create handler
		MessageTypeScenarioReplacer handler = new MessageTypeScenarioReplacer(referenceTranslator);
		
		// re-write content
		handler.parse(schema);
		
		// take over the replaced content
		if(handler.foundReferences()) {
			schema = handler.getReplacedSchema();
			// Only when references were replaced are the proxy rebuilt and the tree dropped,
			// including any edits not yet serialized.
			updateMessageTypeProxy();
		}
	}


	public boolean isUseRuntimeLink() {
		// Always false for message types.
		return false;
	}

}
