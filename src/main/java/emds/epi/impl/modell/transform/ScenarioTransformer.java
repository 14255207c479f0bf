/*
 * Upgrades a stored scenario's elements from their current format version to a target version.
 * readHistory turns an XML history into Conversion steps. Each step has a format version, optional
 * prepare and finish hooks, and lists of converter classes per element type, all loaded by
 * reflection. perform runs every step whose version lies above the scenario's current version and
 * at or below the target, in history order: prepare, then apply for fifteen element types in a
 * fixed order, then finish, then it saves the new version. Subclasses supply storage streams,
 * element lookup and version persistence.
 */
package emds.epi.impl.modell.transform;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ElementInfo;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.impl.modell.Container;
import emds.epi.impl.modell.FileContainer;
import emds.epi.impl.modell.StreamBasedFileSystemScenario;
import emds.epi.impl.util.XMLHelper;
import emds.util.LogHelper;
import emds.util.OrchestraFactoryLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds three pieces of shared state: one parser factory reused by every parse call, the
 * conversion history, and the log writer that is also handed to prepare and finish hooks.
 */
public abstract class ScenarioTransformer {
    /**
     * Configured once in the constructor; each parse call asks it for a fresh DocumentBuilder.
     */
    private DocumentBuilderFactory factory;
    /**
     * Kept in the order readHistory found the entries. perform raises its current version after
     * each step, so an entry listed after one with a higher version is skipped; list entries in
     * ascending version order.
     */
    private List<Conversion> history;
    protected final PrintWriter printWriter;

    /**
     * One upgrade step that brings the scenario to formatVersion.
     */
    protected class Conversion {
        public int formatVersion;
        private String defaultPackage;
        /**
         * Keyed by element type name. Only keys registered by the constructor are accepted by add.
         */
        private Map<String, List<ScenarioElementConverter>> converters;
        private ScenarioConverter preparer;
        private ScenarioConverter finisher;

        /**
         * Registers an empty list, so getConverters never returns null for a known type; apply
         * calls isEmpty on the result without a null check.
         */
        private void addList(final String elementType) {
            final List<ScenarioElementConverter> list = new LinkedList<>();
            converters.put(elementType, list);
        }

        /**
         * The fifteen names registered here must match the type names that perform and
         * performElement pass to apply.
         */
        public Conversion(final int version, final String packageName) {
            formatVersion = version;
            defaultPackage = packageName;
            converters = new HashMap<>();
            addList("ProcessModell");
            addList("Channel");
            addList("EnvironmentEntry");
            addList("ContentMapping");
            addList("ContentTypeDefinition");
            addList("MessageMapping");
            addList("MessageType");
            addList("ServiceInterface");
            addList("JarFile");
            addList("XMLSchema");
            addList("ParserDescription");
            addList("Group");
            addList("ServiceDeclaration");
            addList("ServiceProvider");
            addList("ServiceClient");
        }

        /**
         * A name without a dot gets defaultPackage in front, so "Fix" with package "a.b" loads
         * "a.b.Fix". The class needs an accessible no-argument constructor and must be a
         * ScenarioConverter, or the cast throws. A second call replaces the earlier preparer.
         */
        public void addPrepareClass(String className) throws Exception {
            if (className.indexOf('.') < 0) {
                className = defaultPackage + '.' + className;
            }

            final Class<?> cls = Class.forName(className);
            final Object object = cls.newInstance();
            final ScenarioConverter scenarioConverter = (ScenarioConverter) object;
            preparer = scenarioConverter;
        }

        /**
         * Does nothing when no prepare class was read. Otherwise it passes the enclosing
         * transformer and its log writer to the hook.
         */
        public void prepare() throws Exception {
            if (preparer != null) {
                preparer.transform(ScenarioTransformer.this, printWriter);
            }
        }

        /**
         * Same name resolution and loading rules as addPrepareClass. Only the last finish class is
         * kept.
         */
        public void addFinishClass(String className) throws Exception {
            if (className.indexOf('.') < 0) {
                className = defaultPackage + '.' + className;
            }

            final Class<?> cls = Class.forName(className);
            final Object object = cls.newInstance();
            final ScenarioConverter scenarioConverter = (ScenarioConverter) object;
            finisher = scenarioConverter;
        }

        public void finish() throws Exception {
            if (finisher != null) {
                finisher.transform(ScenarioTransformer.this, printWriter);
            }
        }

        /**
         * The class is loaded and instantiated before the type check, so an unregistered element
         * type still creates the converter and then throws. Several converters for one type are
         * kept in the order added, and apply runs them in that order.
         */
        public void add(final String elementType, String className) throws Exception {
            if (className.indexOf('.') < 0) {
                className = defaultPackage + '.' + className;
            }

            final Class<?> cls = Class.forName(className);
            final Object object = cls.newInstance();
            final ScenarioElementConverter converter = (ScenarioElementConverter) object;
            final List<ScenarioElementConverter> list = converters.get(elementType);
            if (list == null) {
                throw new Exception("invalid elementType " + elementType); //$NON-NLS-1$
            }

            list.add(converter);
        }

        /**
         * Returns null for a type name the constructor did not register.
         */
        public List<ScenarioElementConverter> getConverters(final String elementType) {
            return converters.get(elementType);
        }
    }

    /**
     * External general and parameter entities, external DTD loading and XInclude are switched off.
     * Comments are dropped and CDATA is merged into text nodes for every document parsed here.
     */
    protected ScenarioTransformer(final PrintWriter printWriter) throws Exception {
        this.printWriter = printWriter;
        factory = OrchestraFactoryLoader.newXMLDocumentBuilderFactory();
        factory.setCoalescing(true);
        factory.setIgnoringComments(true);
        factory.setIgnoringElementContentWhitespace(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
        factory.setXIncludeAware(false);
        history = new LinkedList<>();
    }

    ///////////////////////////////////////////////////////////////////////////
    // helper functions
    ///////////////////////////////////////////////////////////////////////////

    public void readHistory(final InputStream inputStream) throws Exception {
        // Expects conversion elements with formatVersion and defaultPackage attributes. A missing
        // formatVersion gives an empty string, and parseInt then throws. conversion elements are
        // found at any depth.
        final Document historyDocument = parseDocument(inputStream);
        final NodeList conversions = historyDocument.getElementsByTagName("conversion"); //$NON-NLS-1$
        final int cnt = conversions.getLength();
        // Cleared only after the parse succeeded. An exception later in the loop leaves the
        // history holding only the conversions read so far.
        history.clear();
        for (int idx = 0; idx < cnt; idx++) {
            final Element convElement = (Element) conversions.item(idx);
            final String formatVersion = convElement.getAttribute("formatVersion"); //$NON-NLS-1$
            final String defaultPackage = convElement.getAttribute("defaultPackage"); //$NON-NLS-1$
            final int version = Integer.parseInt(formatVersion);
            final Conversion conversion = new Conversion(version, defaultPackage);
            final NodeList children = convElement.getChildNodes();
            final int childCnt = children.getLength();
            for (int childIndex = 0; childIndex < childCnt; childIndex++) {
                final Node child = children.item(childIndex);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    final Element childElement = (Element) child;
                    final String tagName = childElement.getTagName();
                    if (tagName.equals("prepare")) { //$NON-NLS-1$
                        final String className = childElement.getAttribute("class"); //$NON-NLS-1$
                        conversion.addPrepareClass(className);
                    } else if (tagName.equals("finish")) { //$NON-NLS-1$
                        final String className = childElement.getAttribute("class"); //$NON-NLS-1$
                        conversion.addFinishClass(className);
                    } else {
                        // Any child tag other than prepare or finish is treated as an element type
                        // name, and its converter descendants at any depth are added. An unknown
                        // tag throws only if it contains at least one converter.
                        final NodeList converterList = childElement.getElementsByTagName("converter"); //$NON-NLS-1$
                        final int convCnt = converterList.getLength();
                        for (int convIdx = 0; convIdx < convCnt; convIdx++) {
                            final Element converter = (Element) converterList.item(convIdx);
                            final String className = converter.getAttribute("class"); //$NON-NLS-1$
                            conversion.add(tagName, className);
                        }
                    }
                }
            }

            history.add(conversion);
        }
    }

    public void logMessage(final String message) {
        printWriter.println(message);
    }

    public Document parseDocument(final Reference<?> reference) throws Exception {
        return parseDocument(getInputStream(reference));
    }

    /**
     * The buffered wrapper closes the stream it wraps once parsing returns, so callers must not
     * read the stream again.
     */
    public Document parseDocument(final InputStream in) throws Exception {
        final BufferedInputStream inputStream = new BufferedInputStream(in);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        final Document document = builder.parse(inputStream);
        inputStream.close();
        return document;
    }

    /**
     * Parses from an in-memory string, so there is no stream to close.
     */
    public Document parseDocument(final String content) throws Exception {
        final DocumentBuilder builder = factory.newDocumentBuilder();
        final StringReader reader = new StringReader(content);
        final InputSource in = new InputSource(reader);
        return builder.parse(in);
    }

    /**
     * Falls back to ISO-8859-1 when the document reports no input encoding. Unlike the Writer
     * overload, this one closes the output stream.
     */
    public static void serialize(final Document document, final OutputStream out) throws IOException,
    TransformerException {
        String encoding = document.getInputEncoding();
        if (encoding == null) {
            encoding = "ISO-8859-1"; //$NON-NLS-1$
        }

        XMLHelper.writeNode(out, document, encoding, true);
        out.close();
    }

    /**
     * Leaves the writer open; the caller must flush and close it.
     */
    public static void serialize(final Document document, final Writer writer) throws TransformerException {
        String encoding = document.getInputEncoding();
        if (encoding == null) {
            encoding = "ISO-8859-1"; //$NON-NLS-1$
        }

        XMLHelper.writeNode(writer, document, encoding, true);
    }

    /**
     * Returns the live history list, not a copy.
     */
    public List<Conversion> getConversions() {
        return history;
    }

    public abstract int getScenarioFormatVersion();

    public abstract void setScenarioFormatVersion(int version) throws Exception;

    public Document getDocument(final String name) throws Exception {
        return parseDocument(getInputStream(name));
    }

    public Document getDocument(final Reference<?> ref) throws Exception {
        return parseDocument(getInputStream(ref));
    }

    /**
     * serialize closes the stream obtained for the name, so each call opens and finishes one
     * output.
     */
    public void storeDocument(final Document document, final String name) throws IOException, TransformerException,
    Exception {
        serialize(document, getOutputStream(name));
    }

    public void storeDocument(final Document document, final Reference<?> ref) throws IOException,
    TransformerException, Exception {
        serialize(document, getOutputStream(ref));
    }

    public abstract String getScenarioID();

    public abstract void moveTypeName(final String oldTypeName, final String newTypeName, final PrintWriter printWriter)
            throws IOException, EpiBaseException;

    public abstract void changeClass(final String typeName, final String oldClassName, final String newClassName,
            final PrintWriter printWriter) throws IOException, EpiBaseException;

    public abstract void removeElements(final String typeName, final String name, final PrintWriter printWriter)
            throws IOException, EpiBaseException, Exception;

    public abstract Reference<?> createNewScenarioElement(String typeName, String elementName, String description,
            String fileName, String contentType, String folder, Reference<?> parent) throws Exception;

    public abstract <T extends ScenarioElement> InputStream getInputStream(String name) throws Exception;

    public abstract <T extends ScenarioElement> InputStream getInputStream(Reference<T> ref) throws Exception;

    public abstract <T extends ScenarioElement> String getContent(Reference<T> ref) throws Exception;

    public abstract <T extends ScenarioElement> OutputStream getOutputStream(Reference<T> ref) throws Exception;

    public abstract <T extends ScenarioElement> OutputStream getOutputStream(String path) throws Exception;

    /**
     * OutputStreamWriter without a charset argument encodes with the platform default charset.
     */
    public <T extends ScenarioElement> Writer getWriter(final Reference<T> ref) throws Exception {
        return new OutputStreamWriter(getOutputStream(ref));
    }

    public abstract void removeScenarioElement(Reference<?> ref, PrintWriter printWriter) throws Exception;

    public abstract List<ElementInfo<?>> getScenarioElementInfo(String typeName, String typeDescription)
            throws IOException, EpiBaseException;

    public abstract String getScenarioName();

    public abstract void addBaseGroup(String elementName, String memberTypeName) throws IOException,
    TransformerException, Exception;

    public abstract void addGroup(String elementName, String memberTypeName, String description) throws IOException,
    TransformerException, Exception;

    public abstract void remapClassNames(final Map<String, String> classNameMap) throws Exception;

    /**
     * For a null member type, it builds a Reference from the scenario ID, the null type and -1L
     * without searching. Otherwise it parses every Group element and compares its memberTypeName
     * child content. The first match wins, and it returns null if none matches.
     */
    public Reference<?> resolveGroupByType(final String memberType) throws Exception {
        if (memberType == null) {
            return new Reference<>(getScenarioID(), memberType, -1L);
        }

        final List<ElementInfo<?>> elements = getScenarioElementInfo("Group", null);
        for (final ElementInfo<?> info : elements) {
            final Document group = parseDocument(info.getReference());
            final String theType = XMLHelper.getChildAndContent(group.getDocumentElement(), "memberTypeName"); //$NON-NLS-1$
            if (memberType.equals(theType)) {
                return info.getReference();
            }
        }

        return null;
    }

    /**
     * Compares element names, not content. It returns the first Group with that name, or null when
     * name is null or nothing matches.
     */
    public Reference<?> resolveGroupByName(final String name) throws Exception {
        if (name == null) {
            return null;
        }
        
        final List<ElementInfo<?>> elements = getScenarioElementInfo("Group", null);
        for (final ElementInfo<?> info : elements) {
            if (info.getName().equals(name)) {
                return info.getReference();
            }
        }

        return null;
    }

    /**
     * A null refToConvert converts every element of the type; otherwise only the element whose
     * reference equals it. Each converter reads the element's currently stored content, so a later
     * converter sees the output of an earlier one.
     */
    @SuppressWarnings("unchecked")
    private <T extends ScenarioElement> void apply(final Conversion conversion, final String typeName,
            final Reference<?> refToConvert) throws Exception {
        final List<ScenarioElementConverter> converters = conversion.getConverters(typeName);
        // A type with no converters in this step logs nothing and touches no element.
        if (converters.isEmpty()) {
            return;
        }

        printWriter.println("  convert all elements of type " + typeName); //$NON-NLS-1$
        for (final ScenarioElementInfo<?> info : getScenarioElementInfo(typeName, null)) {
            final Reference<?> ref = info.getReference();

            if ((refToConvert != null) && (!ref.equals(refToConvert))) {
                continue;
            }

            printWriter.println("    convert " + info.getName()); //$NON-NLS-1$
            for (final ScenarioElementConverter converter : converters) {
                printWriter.print("      "); //$NON-NLS-1$
                converter.logDescription(printWriter);
                // The whole document is parsed, changed in place by the converter, then written
                // back; serialize closes the output stream.
                if (converter instanceof DOMTreeConverter) {
                    // XML-Document
                    final InputStream in = getInputStream(ref);
                    final Document document = parseDocument(in);
                    final DOMTreeConverter treeConverter = (DOMTreeConverter) converter;
                    treeConverter.transform(document, this);
                    final OutputStream out = getOutputStream(ref);
                    serialize(document, out);
                } else if (converter instanceof SAXConverter) {
                    // XML document can be transformed in just one pass
                    final SAXConverter saxConverter = (SAXConverter) converter;
                    // The converter reads and writes the element itself through this transformer's
                    // stream methods.
                    saxConverter.transform(ref, this);
                } else if (converter instanceof StreamConverter) {
                    // binary byte stream
                    final StreamConverter streamConverter = (StreamConverter) converter;
                    final InputStream in = getInputStream(ref);
                    // The converted bytes are collected in memory and the input is closed before
                    // the output stream for the same element is opened. The 8000-byte starting
                    // size grows as needed.
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream(8000);
                    streamConverter.transform(in, buffer, this, info);
                    in.close();
                    final OutputStream out = getOutputStream(ref);
                    buffer.writeTo(out);
                    out.close();
                } else if (converter instanceof StringConverter) {
                    // read the string
                    final String content = getContent(ref);
                    final StringConverter stringConverter = (StringConverter) converter;
                    final Writer writer = getWriter(ref);
                    stringConverter.transform(content, writer, this);
                    writer.close();
                }
            }
        }
    }
    
    /**
     * Create Backup of Scenario Directory
     * 
     * @param streamScenario scenario which will be converted
     */
    private void createScenarioFolderBackup(StreamBasedFileSystemScenario streamScenario) {
        final Container container = streamScenario.getContainer();
        
        if (container instanceof FileContainer) {
            final FileContainer scenarioFileContainer = (FileContainer) streamScenario.getContainer();
            final String timestamp = new SimpleDateFormat("dd.MM.yyyy_HH-mm-ss").format(new Date()); //$NON-NLS-1$
            final String scenarioBkpFolder = String.valueOf(scenarioFileContainer.getDirectory()
                .getAbsolutePath()) + "(format_" + streamScenario.getFormatVersion() + ")" + "_" + timestamp; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            final File scenarioBkpFolderFile = new File(scenarioBkpFolder);
            
            if (scenarioBkpFolderFile.exists()) {
                // File.delete removes only a plain file or an empty directory, so an existing
                // non-empty folder stays and the copy then merges into it.
                scenarioBkpFolderFile.delete();
            }
            
            try {
                FileUtils.copyDirectory(scenarioFileContainer.getDirectory(), scenarioBkpFolderFile, true);
            } catch (IOException e) {
                LogHelper.logError("Error while creating backup of scenario directory", e); //$NON-NLS-1$
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the full scenario upgrade with no scenario object.
     */
    public void perform(final int targetVersion) throws Exception {
       this.perform(targetVersion, null);
    }
    
    public void perform(final int targetVersion, final StreamBasedFileSystemScenario streamScenario) throws Exception {
        // Example: current version 2, target 4, history versions 3, 4 and 5. Steps 3 and 4 run and
        // step 5 is skipped.
        int actualVersion = getScenarioFormatVersion();
        final String workspace = getScenarioName();
        
        for (final Conversion conversion : getConversions()) {
            if ((conversion.formatVersion > actualVersion) && (conversion.formatVersion <= targetVersion)) {
                conversion.prepare();
                printWriter.println("convert scenario " + workspace + " to version " + conversion.formatVersion); //$NON-NLS-1$ //$NON-NLS-2$
                apply(conversion, "ProcessModell", null);
                apply(conversion, "Channel", null);
                apply(conversion, "EnvironmentEntry", null);
                apply(conversion, "ContentMapping", null);
                apply(conversion, "ContentTypeDefinition", null);
                apply(conversion, "MessageMapping", null);
                apply(conversion, "MessageType", null);
                apply(conversion, "ServiceInterface", null);
                apply(conversion, "JarFile", null);
                apply(conversion, "XMLSchema", null);
                apply(conversion, "ParserDescription", null);
                apply(conversion, "Group", null);
                apply(conversion, "ServiceDeclaration", null);
                apply(conversion, "ServiceProvider", null);
                apply(conversion, "ServiceClient", null);
                
                conversion.finish();
                
                actualVersion = conversion.formatVersion;
                // The version is saved after each completed step. If a later step throws, the
                // scenario stays at the last completed version, and a rerun starts from there.
                setScenarioFormatVersion(actualVersion);
            }
        }
    }

    /**
     * Converts only the given element. The current version is read once and neither raised nor
     * saved, so every history entry inside the range runs whatever its position, and the
     * scenario-wide version stays as it was.
     */
    public void performElement(final Reference<?> elementToConvert, int targetVersion)
            throws Exception {
        int actualVersion = getScenarioFormatVersion();
        final String workspace = getScenarioName();
        
        for (final Conversion conversion : getConversions()) {
            if ((conversion.formatVersion > actualVersion) && (conversion.formatVersion <= targetVersion)) {
                conversion.prepare();
                printWriter.println("convert scenario " + workspace + " to version " + conversion.formatVersion); //$NON-NLS-1$ //$NON-NLS-2$
                apply(conversion, "ProcessModell", elementToConvert);
                apply(conversion, "Channel", elementToConvert);
                apply(conversion, "EnvironmentEntry", elementToConvert);
                apply(conversion, "ContentMapping", elementToConvert);
                apply(conversion, "ContentTypeDefinition", elementToConvert);
                apply(conversion, "MessageMapping", elementToConvert);
                apply(conversion, "MessageType", elementToConvert);
                apply(conversion, "ServiceInterface", elementToConvert);
                apply(conversion, "JarFile", elementToConvert);
                apply(conversion, "XMLSchema", elementToConvert);
                apply(conversion, "ParserDescription", elementToConvert);
                apply(conversion, "Group", elementToConvert);
                apply(conversion, "ServiceDeclaration", elementToConvert);
                apply(conversion, "ServiceProvider", elementToConvert);
                apply(conversion, "ServiceClient", elementToConvert);
                
                conversion.finish();
            }
        }
    }
    
    /**
     * Same as the two-argument performElement, but the caller supplies the starting version
     * instead of reading it from the scenario.
     */
    public void performElement(final Reference<?> elementToConvert, int actualVersion, int targetVersion)
            throws Exception {
        final String workspace = getScenarioName();
        
        for (final Conversion conversion : getConversions()) {
            if ((conversion.formatVersion > actualVersion) && (conversion.formatVersion <= targetVersion)) {
                conversion.prepare();
                printWriter.println("convert scenario " + workspace + " to version " + conversion.formatVersion); //$NON-NLS-1$ //$NON-NLS-2$
                apply(conversion, "ProcessModell", elementToConvert);
                apply(conversion, "Channel", elementToConvert);
                apply(conversion, "EnvironmentEntry", elementToConvert);
                apply(conversion, "ContentMapping", elementToConvert);
                apply(conversion, "ContentTypeDefinition", elementToConvert);
                apply(conversion, "MessageMapping", elementToConvert);
                apply(conversion, "MessageType", elementToConvert);
                apply(conversion, "ServiceInterface", elementToConvert);
                apply(conversion, "JarFile", elementToConvert);
                apply(conversion, "XMLSchema", elementToConvert);
                apply(conversion, "ParserDescription", elementToConvert);
                apply(conversion, "Group", elementToConvert);
                apply(conversion, "ServiceDeclaration", elementToConvert);
                apply(conversion, "ServiceProvider", elementToConvert);
                apply(conversion, "ServiceClient", elementToConvert);
                
                conversion.finish();
            }
        }
    }
}
