package emds.epi.decl.modell;

/**
 * This class is used to save the content of an XML Schema
 *
 */
public class XMLSchemaContent extends ContentTypeDefinition{
  
  /**
   * the schema definition
   */
  private byte[] schema;

  
  public XMLSchemaContent(String processSenarioID, long ID) {
    super(processSenarioID, ID);
  }

  
  
  public byte[] getSchema() {
    return schema;
  }

  /**
   * The array is stored as given, not copied.
   */
  public void setSchema(byte[] schema) {
    checkSchema(schema);
    this.schema = schema;
  }
  
  private void checkSchema(byte[] schema){ 
    
  }

}
