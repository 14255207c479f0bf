package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.XMLSchema;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * subclass of {@link AbstractSchemaResolver} use {@link FileSchemaResolver} to
 * get mapping of names to filenames, and load data from {@link ProcessScenario}
 * where possible.
 * <p>
 * clients of FileBackedSchemaResolver should keep a reference to the
 * {@link ProcessScenario} if making changes that should be saved
 */
public class FileBackedSchemaResolver extends AbstractSchemaResolver {
  /*
   * member fields
   */

  /** helper scenario schema resolver */
  private ScenarioSchemaResolver scenarioSchemaResolver;

  /** helper file schema resolver */
  private FileSchemaResolver fileSchemaResolver;
  // unique schemas only
  /** current schemas which are already validated and parsed */
  private Map<Reference<XMLSchema>, ParsedSchema> schemaMap;

  /*
   * construction
   */
  public FileBackedSchemaResolver(ProcessScenario scenario) {
    // Both helpers work on the same scenario, so schemas found or created by either belong to it.
    this.scenarioSchemaResolver = new ScenarioSchemaResolver(scenario);
    this.fileSchemaResolver = new FileSchemaResolver(scenario);
    this.schemaMap = new HashMap<>();
  }

  /**
   * parse given schema once and resolve its included and imported schemas
   * 
   * @param schemaURL
   * @param xmlSchema
   */
  private void validate(URL schemaURL, XMLSchema xmlSchema)
      throws EpiBaseException, IOException {

    Reference<XMLSchema> schemaRef = xmlSchema.getReference();
    // Keyed by the schema's reference. Parsing and following inclusions and imports happen only on
    // the first call for that reference.
    ParsedSchema parsedSchema = this.schemaMap.get(schemaRef);
    if (parsedSchema == null) {
      // not found
      SchemaParser parser = new SchemaParser(xmlSchema);
      parsedSchema = parser.parseSchemaDefinition();
      // cache parsed schema
      this.schemaMap.put(schemaRef, parsedSchema);

      // The parsed schema is cached before its inclusions and imports are followed. A cycle of
      // includes or imports therefore finds it in the map and stops, instead of recursing forever.
      String myTargetNamespace = parsedSchema.getTargetNamespace();

      List<Inclusion> inclusions = parsedSchema.getInclusions();
      // Includes and redefines are resolved against this schema's own target namespace, because
      // they must share it.
      for (Inclusion inclusion : inclusions) {
        // Schema Document 2 -> includes/redefines use same namespace as current
        // schema
        resolveSchema(schemaURL, myTargetNamespace,
            inclusion.getSchemaLocation());

      }
      Map<String, List<String>> imports = parsedSchema.getImports();
      for (Map.Entry<String, List<String>> entry : imports.entrySet()) {
        String targetNamespace = entry.getKey();
        // An import without a namespace skips this check even when this schema has no target
        // namespace either.
        if (targetNamespace != null && targetNamespace.equals(myTargetNamespace)) {
          throw new ConfigurationException("The namespace attribute '"
              + targetNamespace
              + "' of an <import> element must not be the same as the targetNamespace of the schema it exists in");
        }
        List<String> schemaLocations = entry.getValue();
        for (String schemaLocation : schemaLocations) {
          // Every import location is resolved relative to the importing schema's URL.
          resolveSchema(schemaURL, targetNamespace, schemaLocation);
        }
      }
    }
  }

  /**
   * <ol>
   * <li>resolve via resolver on scenario data</li>
   * <li>if not found there resolve via {@link FileSchemaResolver}</li>
   * </ol>
   * 
   * 
   * @param baseURL
   * @param expectedNamespace
   * @param schemaLocation
   * @return resolved schema
   * 
   * @throws EpiBaseException
   */
  @Override
  public XMLSchema resolveSchema(URL baseURL, String expectedNamespace,
      String schemaLocation) throws EpiBaseException, IOException {
    XMLSchema xmlSchema = null;
    // The scenario is searched first. A ConfigurationException is taken as "not found" and falls
    // back to files. Other exceptions propagate, and schemas found in the scenario are returned
    // without validate.
    try {
      /* check within scenario */
      xmlSchema = this.scenarioSchemaResolver.resolveSchema(expectedNamespace,
          schemaLocation);
    } catch (ConfigurationException e) {
      // not found on process scenario
      URL schemaUrl = fileSchemaResolver.resolveURL(baseURL, expectedNamespace,
          schemaLocation);
      xmlSchema = fileSchemaResolver.loadSchema(schemaUrl);
      // Runs before validate, so the schema is parsed and its sub schemas are loaded only after
      // the namespace check.
      checkNamespace(xmlSchema, expectedNamespace);
      // found a schema in file -> validate
      validate(schemaUrl, xmlSchema);
    }
    return xmlSchema;
  }

  /**
   * load given file into internal schema map and parse (not only validate)
   * 
   * @param schemaFile
   * @return loaded and parsed schema (created but not yet saved to scenario)
   * @throws EpiBaseException
   * @throws IOException
   */
  public XMLSchema loadAndValidateFile(File schemaFile)
      throws EpiBaseException, IOException {
    // Skips the scenario lookup and always goes through the file resolver and its cache.
    XMLSchema xmlSchema = this.fileSchemaResolver.loadFile(schemaFile);
    URL schemaUrl = schemaFile.toURI().toURL();
    // found a schema in file -> validate and trigger sub schema loading
    validate(schemaUrl, xmlSchema);
    return xmlSchema;
  }


  @Override
  protected InputStream getInputStream(String namespaceURI,
      String schemaLocation, String baseURI) throws IOException {

    try {
      // baseURI must be an absolute URL. A malformed one throws MalformedURLException, which is an
      // IOException and is not wrapped.
      URL baseURL = new URL(baseURI);
      // load schema from file through sub helper fileSchemaResolver
      // register it in above HashMap to prevent resolving it twice
      XMLSchema schema = this.resolveSchema(baseURL, namespaceURI,
          schemaLocation);
      byte[] content = schema.getContentBytes();
      return new ByteArrayInputStream(content);

    } catch (EpiBaseException e) {
      // Wrapped because this override may only throw IOException. The message carries the schema
      // location.
      throw new IOException(LocalizedStringRepository
          .get("exception.failed_to_load_schema_{0}", new Object[] {schemaLocation}), e);
    }
  }

  /**
   * Returns the file resolver's live map, keyed by file name.
   */
  public Map<String, XMLSchema> getImportedSchemas() throws EpiBaseException {
    return this.fileSchemaResolver.getImportedSchemas();
  }

}
