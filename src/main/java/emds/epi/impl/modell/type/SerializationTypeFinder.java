/*
 * Reads serializer types, per-format serializer choices, stream filters and stream splitters from
 * XML resources on the classpath once per process, then answers lookups over them. The private
 * constructor runs three loaders in a fixed order: serializers and formats, then filters, then
 * splitters. Each loader hands a hook to ClasspathResourceFinder, and the hook parses every stream
 * it receives with a StAX reader, so descriptors from several resources add up in the same fields.
 * Serializers and filters are sorted by SerializerMode into an INGOING list and a list for every
 * other mode. The public getters and lookups only read the state built here.
 */
package emds.epi.impl.modell.type;

import emds.epi.decl.modell.FormatSerializers;
import emds.epi.decl.modell.MessageFormat;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.modell.StreamSplitterDescriptor;
import emds.epi.decl.modell.StreamStepDescriptor;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.util.ClasspathResourceFinder;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Diese Klasse dient dazu, die für einen Endpoint konfiguierten Serializations zu finden.
 */
public class SerializationTypeFinder {
  /** der Logger */
  private static Logger logger = Logger.getLogger("emds.epi");

  /** Dateiname der Configfile für die Serializertypen. */
  static final String serializerTypesFilename = "config/serializer_types.xml";

  /** Dateiname der Configfile für die Streamfilter. */
  static final String streamFiltersFilename = "config/stream_filters.xml";
  /** Dateiname der Configfile für die Streamsplitter. */
  static final String streamSplittersFilename = "config/stream_splitters.xml";
  /** abgespeicherte MessageSerializerDescriptors */
  private List<MessageSerializerDescriptor> messageSerializerDescriptors;

  /** abgespeicherte MessageDeserializerDescriptors */
  private List<MessageSerializerDescriptor> messageDeserializerDescriptors;

  /** die Zuordnung des Formats zu den Objecten für die Liste der Alternativen */
  private Map<String, FormatSerializers> outFormatMap;

  /** die Zuordnung des Formats zu den Objecten für die Liste der Alternativen */
  private Map<String, FormatSerializers> inFormatMap;

  /** abgespeicherte Stream-Splitter */
  private List<StreamSplitterDescriptor> splitterDescriptors;
  /** Eingangsstromfilter */
  private List<StreamStepDescriptor> inputStreamFilters;
  /** Ausgangsstromfilter */
  private List<StreamStepDescriptor> outputStreamFilters;

  /** interner Konstruktor */
  private SerializationTypeFinder() {
	// output
    outFormatMap = new HashMap<String, FormatSerializers>();
    // Both format maps are filled only by readFormat and keyed by the format element's name
    // attribute; lookupFormatSerializers matches that key against MessageFormat.name().
    inFormatMap = new HashMap<String, FormatSerializers>();
    messageSerializerDescriptors = new ArrayList<MessageSerializerDescriptor>(8);

    // input
    messageDeserializerDescriptors = new ArrayList<MessageSerializerDescriptor>(8);

    // load all serialierDescriptors
    loadMessageSerializerDescriptors();

    // load all stream filters
    inputStreamFilters = new ArrayList<StreamStepDescriptor>(8);
    // These lists must exist before loadStreamFilterDescriptors runs, because the parser appends
    // to them. The splitter list is instead created inside its parser.
    outputStreamFilters = new ArrayList<StreamStepDescriptor>(8);
    loadStreamFilterDescriptors();

    // load all stream splitters
    loadStreamSplitterDescriptors();
  }

  // -----------------------------------------
  /** die Referenz auf die eine SerializationTypeFinder-Instanz im Prozess */
  private static SerializationTypeFinder instance = null;

  /**
   * Lifecycle von Singleton
   * 
   * @return den SerializationTypeFinder
   */
  public static SerializationTypeFinder getInstance() {
    // The first call builds the instance and parses all configuration resources; every later call
    // returns that same object, so the classpath is read only once.
    if (instance == null) {
      instance = new SerializationTypeFinder();
    }

    // Callers share this one instance, including the descriptor lists handed out by its getters.
    return instance;
  }

  // ================================================================================
  /**
   * Get a localized string for a supported language
   * 
   * @param key key of the string
   * @return the localized string, or null if the key is null.
   */
  private static String getLocalized(String key) {
    // An absent attribute arrives here as null and yields a null text instead of a repository
    // lookup.
    if (key == null)
      return null;

    // The attribute value is treated as a repository key, not as the displayed text itself.
    return LocalizedStringRepository.get(key);
  }

  // ================================================================================
  /**
   * load the descriptions of the can be dynamically loaded stream filters
   */
  private void loadStreamFilterDescriptors() {
	// The hook passes each stream it receives to the parsing overload, so filter descriptions from
	// several resources add up in inputStreamFilters and outputStreamFilters.
	ClasspathResourceFinder.findRessources(streamFiltersFilename,
      new ClasspathResourceFinder.RessourceHook() {
	    @Override
	    public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
	      loadStreamFilterDescriptors(input);
	    }
      }
	);
  }
  
  /**
   * lade die Beschreibungen der Streamfilter, bei denen auch die dynamischen Parameter angegeben werden
   * 
   * @param dataStream Datastream with stream filter descriptions
   */
  private void loadStreamFilterDescriptors(InputStream dataStream) {
    try {
      // The log names the configured path, not the URL of the resource actually being read.
      logger.info("load stream filter descriptions from file " + streamFiltersFilename);
      BufferedInputStream bis = new BufferedInputStream(dataStream);
      XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
      XMLStreamReader reader = factory.createXMLStreamReader(bis);

      // nextTag skips the prolog, whitespace and comments up to the root element; require throws
      // XMLStreamException unless that root is stream_filters.
      reader.nextTag();
      reader.require(XMLStreamConstants.START_ELEMENT, null, "stream_filters");
      // The loop runs while the next tag is a start element. The root's end tag returns
      // END_ELEMENT and ends it.
      int eventType = reader.nextTag();
      while (eventType == XMLStreamConstants.START_ELEMENT) {
        reader.require(XMLStreamConstants.START_ELEMENT, null, "stream_filter");
        String entryName = reader.getAttributeValue(null, "name");
        // Display name and description hold repository keys that getLocalized resolves now, at
        // load time.
        String displayName = getLocalized(reader.getAttributeValue(null, "displayname"));
        String description = getLocalized(reader.getAttributeValue(null, "description"));
        String runtimeClass = reader.getAttributeValue(null, "runtimeclass");
        String configClass = reader.getAttributeValue(null, "configurationclass");
        String dialogClass = reader.getAttributeValue(null, "dialogclass");

        // The mode is upper-cased, so "ingoing" matches INGOING. A missing mode attribute makes
        // toUpperCase throw NullPointerException, and a name that is no SerializerMode constant
        // makes valueOf throw IllegalArgumentException. Neither is among the caught exceptions.
        String strMode = reader.getAttributeValue(null, "mode").toUpperCase();
        SerializerMode mode = SerializerMode.valueOf(strMode);

        StreamStepDescriptor descriptor = new StreamStepDescriptor(entryName, displayName, description,
          runtimeClass, configClass, dialogClass, mode);
        // Only INGOING goes to the input list; every other mode counts as an output filter.
        if (mode == SerializerMode.INGOING) {
          inputStreamFilters.add(descriptor);
        }
        else {
          outputStreamFilters.add(descriptor);
        }

        // A stream_filter must be empty or contain only whitespace. Any child element makes the
        // following require throw.
        eventType = reader.nextTag();
        reader.require(XMLStreamConstants.END_ELEMENT, null, "stream_filter");

        eventType = reader.nextTag();
      }
      reader.require(XMLStreamConstants.END_ELEMENT, null, "stream_filters");
      bis.close();
    }
    catch (IOException ioe) {
      // A parse failure is logged and ends reading of this stream only. Filters added before the
      // failing entry stay in the lists.
      logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_stream_filter_descriptions"), ioe);
    }
    catch (XMLStreamException xse) {
      logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_stream_filter_descriptions"), xse);
    }
  }

  // --------------------------------------------------------------------------------
  /** lade die Beschreibungen der Serializer, bei denen auch die dynamischen Parameter angegeben werden */
  private void loadMessageSerializerDescriptors() {
	// Runs first in the constructor, before filters and splitters are loaded.
	ClasspathResourceFinder.findRessources(serializerTypesFilename,
      new ClasspathResourceFinder.RessourceHook() {
	    @Override
	    public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
	      // Each received stream is parsed into the same serializer lists and format maps.
	      loadMessageSerializerDescriptors(input);
	    }
      }
	);
  }
  
  /** lade die Beschreibungen der Serializer, bei denen auch die dynamischen Parameter angegeben werden */
  private void loadMessageSerializerDescriptors(InputStream dataStream) {
    try {
      BufferedInputStream bis = new BufferedInputStream(dataStream);
      XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
      XMLStreamReader reader = factory.createXMLStreamReader(bis);

      // The root must be serializer_types; its children are handled one at a time by name.
      reader.nextTag();
      reader.require(XMLStreamConstants.START_ELEMENT, null, "serializer_types");
      int eventType = reader.nextTag();
      while (eventType == XMLStreamConstants.START_ELEMENT) {
        // Only an element named "format" goes to readFormat. Every other name is passed to
        // readSerializerDescriptor, whose require rejects anything but serializer_type.
        if ("format".equals(reader.getLocalName())) {
          readFormat(reader);
        }
        else {
          readSerializerDescriptor(reader);
        }

        // Both readers leave the cursor on their element's end tag, so this nextTag moves to the
        // next sibling or to the root's end tag.
        eventType = reader.nextTag();
      }
      reader.require(XMLStreamConstants.END_ELEMENT, null, "serializer_types");
      bis.close();
    }
    catch (IOException ioe) {
      // Entries read before the failure, including formats already put into the maps, are kept.
      logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_serializer_type_descriptions"), ioe);
    }
    catch (XMLStreamException xse) {
      logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_serializer_type_descriptions"), xse);
    }
  }

  /** Lade ein Format */
  private void readFormat(XMLStreamReader reader) throws XMLStreamException {
    // Expected shape: format with a name, then exactly one outbound and then exactly one inbound
    // element. Each carries a preferred attribute and zero or more alt children with text.
    reader.require(XMLStreamConstants.START_ELEMENT, null, "format");
    String format = reader.getAttributeValue(null, "name");
    reader.nextTag();
    reader.require(XMLStreamConstants.START_ELEMENT, null, "outbound");
    String preferred = reader.getAttributeValue(null, "preferred");
    // The preferred name is looked up among serializer types already loaded, from either list. The
    // named serializer_type must therefore come earlier in this file or in an earlier resource,
    // because a null result is dereferenced here.
    String displayName = lookupMessageSerializerDescriptor(preferred).getDisplayName();
    FormatSerializers outboundFormat = new FormatSerializers(preferred, displayName);

    int eventType = reader.nextTag();
    while (eventType == XMLStreamConstants.START_ELEMENT) {
      reader.require(XMLStreamConstants.START_ELEMENT, null, "alt");

      // next() is used instead of nextTag() because the alt text must be read. For
      // <alt>xmlSer</alt> the sequence is CHARACTERS "xmlSer", then END_ELEMENT alt. An empty alt
      // leaves the reader on END_ELEMENT, where getText throws IllegalStateException.
      eventType = reader.next(); // text event expected
      String alt = reader.getText();
      eventType = reader.next(); // end_element expected
      reader.require(XMLStreamConstants.END_ELEMENT, null, "alt");

      outboundFormat.addAlternative(alt);
      // Moves to the next alt, or to the outbound end tag, which ends the loop.
      eventType = reader.nextTag();
    }

    reader.require(XMLStreamConstants.END_ELEMENT, null, "outbound");
    // put replaces any earlier entry with the same format name, so the format read last wins.
    outFormatMap.put(format, outboundFormat);
    reader.nextTag();
    // inbound must follow outbound directly, with no other element between them.
    reader.require(XMLStreamConstants.START_ELEMENT, null, "inbound");
    preferred = reader.getAttributeValue(null, "preferred");
    // The same precondition applies as for outbound: the preferred serializer must already be
    // known.
    displayName = lookupMessageSerializerDescriptor(preferred).getDisplayName();
    FormatSerializers inboundFormat = new FormatSerializers(preferred, displayName);

    eventType = reader.nextTag();
    while (eventType == XMLStreamConstants.START_ELEMENT) {
      reader.require(XMLStreamConstants.START_ELEMENT, null, "alt");

      eventType = reader.next(); // text event expected
      String alt = reader.getText();
      eventType = reader.next(); // end_element expected
      reader.require(XMLStreamConstants.END_ELEMENT, null, "alt");

      inboundFormat.addAlternative(alt);
      eventType = reader.nextTag();
    }
    reader.require(XMLStreamConstants.END_ELEMENT, null, "inbound");
    inFormatMap.put(format, inboundFormat);
    // After the inbound end tag, only the format end tag may follow.
    reader.nextTag();
    reader.require(XMLStreamConstants.END_ELEMENT, null, "format");
  }

  /**
   * Suche den zum Format passenden Serializer/Deserializer
   * 
   * @param mode Serialisierungs-/Deserialisierungsmodus
   * @param defaultFormat zu findendes Format
   * @return Liste der verwendeten Formate und Beschreibungen
   */
  public FormatSerializers lookupFormatSerializers(SerializerMode mode, MessageFormat defaultFormat) {
    // INGOING reads the inbound map and every other mode reads the outbound map. The result is
    // null when no format element was configured under defaultFormat.name().
    if (mode == SerializerMode.INGOING) {
      return inFormatMap.get(defaultFormat.name());
    }
    else {
      return outFormatMap.get(defaultFormat.name());
    }
  }

  /** Lade die Beschreibung der Serializer und speichere diese in den internen Arrays */
  private void readSerializerDescriptor(XMLStreamReader reader) throws XMLStreamException {
    // Attribute names here differ from the filter file: classname and configclass instead of
    // runtimeclass and configurationclass.
    reader.require(XMLStreamConstants.START_ELEMENT, null, "serializer_type");
    String entryName = reader.getAttributeValue(null, "name");
    String displayName = getLocalized(reader.getAttributeValue(null, "displayname"));
    String execClass = reader.getAttributeValue(null, "classname");
    String configClass = reader.getAttributeValue(null, "configclass");
    String dialogClass = reader.getAttributeValue(null, "dialogclass");

    // Mode parsing follows the same rules as for filters: it is upper-cased, must be present and
    // must name a SerializerMode constant.
    String strMode = reader.getAttributeValue(null, "mode").toUpperCase();
    // serializeClass is read as given and may be null when the attribute is absent.
    String strSerializerClass = reader.getAttributeValue(null, "serializeClass");

    SerializerMode streamMode = SerializerMode.valueOf(strMode);
    MessageSerializerDescriptor descriptor = new MessageSerializerDescriptor(entryName, displayName, execClass, configClass,
      dialogClass, streamMode, strSerializerClass);
    // INGOING descriptors count as deserializers; every other mode counts as a serializer.
    if (streamMode == SerializerMode.INGOING) {
      messageDeserializerDescriptors.add(descriptor);
    }
    else {
      messageSerializerDescriptors.add(descriptor);
    }
    // serializer_type must be an empty element, because the very next tag has to be its end.
    reader.nextTag();
    reader.require(XMLStreamConstants.END_ELEMENT, null, "serializer_type");
  }

  /**
   * Ermittle die Liste an connfigurierten Serializern
   * 
   * @param mode Eingangs-/Ausgangsserialisierer
   * @return die Liste der abgespeicherten Serializer
   */
  public List<MessageSerializerDescriptor> getMessageSerializerDescriptors(SerializerMode mode) {
    if (mode == SerializerMode.INGOING) {
      // The internal list itself is returned, so changes made by a caller affect later lookups.
      return messageDeserializerDescriptors;
    }
    else {
      return messageSerializerDescriptors;
    }
  }

  /**
   * Suche nach einer Serialisierungsbeschreibung
   * 
   * @param serializerTypeName Name eines Serializers
   * @return die Beschreibung des Serializers
   */
  public MessageSerializerDescriptor lookupMessageSerializerDescriptor(String serializerTypeName) {
    // Outbound serializers are searched before deserializers, and the first equal entry name wins.
    // A name used in both modes therefore resolves to the outbound descriptor. A null name matches
    // nothing and gives null.
    Iterator<MessageSerializerDescriptor> mssdiEnum = messageSerializerDescriptors.iterator();
    while (mssdiEnum.hasNext()) {
      MessageSerializerDescriptor desc = mssdiEnum.next();
      if (desc.getEntryName().equals(serializerTypeName))
        return desc;
    }

    mssdiEnum = messageDeserializerDescriptors.iterator();
    while (mssdiEnum.hasNext()) {
      MessageSerializerDescriptor desc = mssdiEnum.next();
      if (desc.getEntryName().equals(serializerTypeName))
        return desc;
    }

    return null;
  }

  /**
   * Erzeuge ein Objekt für einen Serializer und setze den Namen in die Konfiguration
   * 
   * @param serializerTypeName Serialisierungstyp
   * @return die Konfiguration für den Serializer
   */
  public MessageSerializationConfig newSerializer(String serializerTypeName) {
    // The result is null when the name is unknown, when the descriptor has no config class, or
    // when instantiation fails.
    MessageSerializerDescriptor descr = lookupMessageSerializerDescriptor(serializerTypeName);
    if (descr == null)
      return null;

    MessageSerializationConfig result = null;
    String configClassName = descr.getConfigClass();
    if (configClassName != null) {
      try {
        // The class is loaded through MessageSerializationConfig's own class loader, not the
        // loader of the resource that declared it.
        ClassLoader classLoader = MessageSerializationConfig.class.getClassLoader();
        // newInstance needs an accessible no-argument constructor. A failed load, a failed
        // construction and a failed cast are all caught below and only logged.
        result = (MessageSerializationConfig) classLoader.loadClass(configClassName).newInstance();
        // The config records which serializer type created it.
        result.setSerializerTypeName(serializerTypeName);
      }
      catch (Exception e) {
        logger.log(Level.SEVERE, "couldn't load serializer class " + configClassName, e);
      }
    }

    return result;
  }

  /**
   * Erfrage die verlangten Parameter des verwendeten Filters
   * 
   * @param mode Eingangs-/Ausgangsfilter
   * @return Liste der Filterbeschreibungen
   */
  public List<StreamStepDescriptor> getStreamStepDescriptors(SerializerMode mode) {
    if (mode == SerializerMode.INGOING) {
      // The internal list is returned, not a copy.
      return inputStreamFilters;
    }
    else {
      return outputStreamFilters;
    }
  }

  /**
   * Suche nach einem Filter
   * 
   * @param filterName Name des Filters
   * @return Filterbeschreibung
   */
  public StreamStepDescriptor lookupStreamStepDescriptor(String filterName) {
    // Input filters are searched first, so a name present in both lists returns the input filter.
    Iterator<StreamStepDescriptor> siEnum = inputStreamFilters.iterator();
    while (siEnum.hasNext()) {
      StreamStepDescriptor inputFilter = siEnum.next();
      if (inputFilter.getName().equals(filterName))
        return inputFilter;
    }

    siEnum = outputStreamFilters.iterator();
    while (siEnum.hasNext()) {
      StreamStepDescriptor outputFilter = siEnum.next();
      if (outputFilter.getName().equals(filterName))
        return outputFilter;
    }

    return null;
  }

  // --------------------------------------------

  /**
   * Lade Streamsplitterbeschreibungen aus dem ConfigFile
   */
  private void loadStreamSplitterDescriptors() {
	// Runs last in the constructor. Splitters are not split by mode.
	ClasspathResourceFinder.findRessources(streamSplittersFilename,
      new ClasspathResourceFinder.RessourceHook() {
	    @Override
	    public void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input) {
	      loadStreamSplitterDescriptors(input);
	    }
      }
	);
  }

  /**
   * Lade Streamsplitterbeschreibungen aus dem ConfigFile
   * 
   * @param dataStream Inhalt der Beschreibungen
   */
  private void loadStreamSplitterDescriptors(InputStream dataStream) {
    // The list is created on the first stream received, and later streams append to it.
    if (splitterDescriptors == null)
      splitterDescriptors = new ArrayList<StreamSplitterDescriptor>(4);
    BufferedInputStream bis = new BufferedInputStream(dataStream);
    XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();

    try {
      XMLStreamReader reader = factory.createXMLStreamReader(bis);

      reader.nextTag();
      reader.require(XMLStreamConstants.START_ELEMENT, null, "stream_splitters");
      int eventType = reader.nextTag();
      while (eventType == XMLStreamConstants.START_ELEMENT) {
        reader.require(XMLStreamConstants.START_ELEMENT, null, "stream_splitter");
        String ident = reader.getAttributeValue(null, "ident");
        // Attribute names in this file are camelCase (displayName, configClass), unlike the
        // lowercase names in the filter file.
        String displayName = getLocalized(reader.getAttributeValue(null, "displayName"));
        String description = getLocalized(reader.getAttributeValue(null, "description"));
        String configClassName = reader.getAttributeValue(null, "configClass");
        String runtimeClassName = reader.getAttributeValue(null, "runtimeClass");
        String dialogClassName = reader.getAttributeValue(null, "dialogClass");

        // The constructor takes the config class before the runtime class, the reverse of
        // StreamStepDescriptor's argument order.
        StreamSplitterDescriptor descriptor = new StreamSplitterDescriptor(ident, displayName, description,
          configClassName, runtimeClassName, dialogClassName);

        eventType = reader.nextTag();
        reader.require(XMLStreamConstants.END_ELEMENT, null, "stream_splitter");
        // A splitter is added only after its end tag is confirmed, so an entry with child elements
        // is not stored.
        splitterDescriptors.add(descriptor);

        eventType = reader.nextTag();
      }
      reader.require(XMLStreamConstants.END_ELEMENT, null, "stream_splitters");
      bis.close();
    }
    catch (IOException ioe) {
      // Splitters parsed before the failure stay in the list.
      logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_stream_splitter_descriptors"), ioe);
    }
    catch (XMLStreamException e) {
      logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.error_while_loading_stream_splitter_descriptors"), e);
    }
  }

  // ==========================================
  /**
   * Finde einen Streamsplitter anhand seiner ID
   * 
   * @param splitterId ID des StreamSplitters
   * @return Splitterbeschreibung oder null
   */
  public StreamSplitterDescriptor lookupStreamSplitterDescriptor(String splitterId) {
    // Returns the first descriptor whose ident equals splitterId. A null id matches nothing.
    Iterator<StreamSplitterDescriptor> ssdi = splitterDescriptors.iterator();
    while (ssdi.hasNext()) {
      StreamSplitterDescriptor desc = ssdi.next();
      if (desc.getIdent().equals(splitterId))
        return desc;
    }

    return null;
  }

  /**
   * Ermittle eine Liste aller konfigurierten Splitteberschreibungen
   * 
   * @return Array mit Splitterbeschreibungen
   */
  public StreamSplitterDescriptor[] getSplitterDescriptors() {
    int cnt = splitterDescriptors.size();
    // The array is sized to the list, so toArray fills it directly. Each call returns a new array
    // that shares the same descriptor objects.
    return splitterDescriptors.toArray(new StreamSplitterDescriptor[cnt]);
  }
}
