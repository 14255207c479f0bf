package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.XMLSchema;
import emds.util.StreamHelper;
import emds.util.communication.URLReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * subclass of {@link AbstractSchemaResolver} which resolves schema URLs from
 * files
 * <p>
 * clients of FileSchemaResolver must remeber to save resulting
 * {@link XMLSchema} objects in their persistent storage
 * 
 */
public class FileSchemaResolver extends AbstractSchemaResolver {

  /*
   * member fields
   */
  private ProcessScenario scenario;

  // unique schemas only
  /** schemas which are already loaded, by file name */
  private Map<String, XMLSchema> schemaMap;

  /*
   * construction
   */
  public FileSchemaResolver(ProcessScenario scenario) {
    // scenario may be null. In that case loadSchema creates schemas outside any scenario.
    this.scenario = scenario;
    this.schemaMap = new HashMap<>();
  }


  /**
   * build URL for path resolution
   * 
   * @param baseUrl
   * @param schemaLocation
   * @return
   * @throws IOException
   */
  private static URL buildURL(URL baseUrl, String schemaLocation)
      throws IOException {
    // Without a base, schemaLocation must itself be an absolute URL, or MalformedURLException is
    // thrown.
    if (baseUrl == null) { // check if location is absolute path...
      return new URL(schemaLocation);
    }
    // A relative location is resolved against the base. For example, file:/a/b/main.xsd with
    // "types/t.xsd" gives file:/a/b/types/t.xsd.
    return new URL(baseUrl, schemaLocation);
  }



  /**
   * try to get an inputstream for the given schema otherwise throw an
   * {@link IOException}
   * 
   * @param schemaLocation
   * @return
   * @throws IOException
   */
  @Override
  protected InputStream getInputStream(String namespaceURI,
      String schemaLocation, String baseURIString) throws IOException {
    URL baseUrl = new URL(baseURIString);
    URL source = buildURL(baseUrl, schemaLocation);
    if (source != null) {
      return URLReader.readFromURLWithRedirect(source);
    }
    // source not found
    throw new IOException(schemaLocation + " not found");
  }

  public URL resolveURL(URL baseURL, String namespaceURI, String schemaLocation)
      throws ConfigurationException, IOException {
    URL source = buildURL(baseURL, schemaLocation);
    if (source != null) {
      return source;
    }
    // source not found
    throw new ConfigurationException(schemaLocation + " not found");
  }


  /**
   * resolve (namespace, schemaLocation) pair to a schema definition loaded from
   * file
   * 
   * @param baseURL
   * @param namespaceURI
   * @param schemaLocation
   * @return resolved XMLSchema
   * @throws IOException
   * @throws EpiBaseException
   */
  @Override
  public XMLSchema resolveSchema(URL baseURL, String namespaceURI,
      String schemaLocation) throws IOException, EpiBaseException {
    XMLSchema result = this.loadSchema(this.resolveURL(baseURL, namespaceURI, schemaLocation));
    checkNamespace(result, namespaceURI);
    return result;
  }

  /**
   * load given schema file without creating new scenario entries
   * 
   * @param inputFile
   * @return {@link XMLSchema}
   * @throws IOException
   * @throws EpiBaseException
   */
  public XMLSchema loadFile(File inputFile)
      throws EpiBaseException, IOException {
    URL source = inputFile.toURI().toURL();
    return loadSchema(source);
  }

  /**
   * load schema from given source
   * 
   * @param source
   * @return {@link XMLSchema}
   * @throws IOException
   * @throws EpiBaseException
   */
  public XMLSchema loadSchema(URL source)
      throws EpiBaseException, IOException {
    // The cache key is the bare file name. dir1/common.xsd and dir2/common.xsd share the key
    // "common.xsd", so whichever is loaded first is returned for both.
    String fileName = getFileName(source);
    XMLSchema xmlSchema = this.schemaMap.get(fileName);
    if (xmlSchema == null) {
      // not in memory
      InputStream in = URLReader.readFromURLWithRedirect(source);
      byte[] content = StreamHelper.readContent(in);
      // Without a scenario the schema is built with fixed constructor arguments instead of
      // scenario.create.
      xmlSchema = scenario == null
          ? new XMLSchema("dummySenarioID", 0L)
          : scenario.create(XMLSchema.class);
      xmlSchema.setSchemaDefinition(content);
      String elementName = fileName;
      // The suffix match is case-sensitive. "order.xsd" becomes "order", while "order.XSD" keeps
      // its suffix.
      if (fileName.endsWith(".xsd")) {
        // remove trailing .xsd
        int endIndex = fileName.lastIndexOf(".xsd");
        elementName = fileName.substring(0, endIndex);
      }
      xmlSchema.setName(elementName);
      // cache loaded schema
      this.schemaMap.put(fileName, xmlSchema);
    }
    return xmlSchema;
  }

  /**
   * return filename from given url
   * 
   * @param source
   * @return
   * @throws ConfigurationException
   */
  protected static String getFileName(URL source)
      throws ConfigurationException {
    // getPath excludes any query part. A URL with no path, such as one naming only a host, is
    // rejected.
    String path = source.getPath();
    if (path.isEmpty()) {
      throw new ConfigurationException("expected filename in url " + source);
    }
    File file = new File(path);
    // Only the last path segment is kept. For example, file:/schemas/order.xsd gives "order.xsd".
    return file.getName();
  }

  /**
   * Returns the live cache, keyed by file name. It holds every schema loaded through this
   * resolver, whichever method loaded it.
   */
  public Map<String, XMLSchema> getImportedSchemas() {
    return this.schemaMap;
  }
}
