package emds.epi.decl.modell.schema;

import java.util.LinkedList;
import java.util.List;

/**
 * represents a schema key or key reference within {@link ElementDef}
 * 
 *
 */
public class KeyDef {

  private String keyType;

  private String keyName;

  private String selector;

  private List<String> fields;

  private String referencedKeyName;

  /**
   * Covers both keys and key references. The referenced key name is set separately through
   * setReferencedKey.
   */
  public KeyDef(String type, String name, String selector) {
    keyType = type;
    keyName = name;
    this.selector = selector;
    this.fields = new LinkedList<>();
  }

  /*
   * getters and setters
   */

  /**
   * @return the keyName
   */
  public String getKeyName() {
    return keyName;
  }

  /**
   * @return the keyType
   */
  public String getKeyType() {
    return keyType;
  }

  /**
   * @return the selector
   */
  public String getSelector() {
    return selector;
  }

  /**
   * @return the referencedKey
   */
  public String getReferencedKeyName() {
    return referencedKeyName;
  }

  /**
   * @param referencedKeyName the referencedKeyName to set
   */
  public void setReferencedKey(String referencedKeyName) {
    this.referencedKeyName = referencedKeyName;
  }

  /**
   * Insertion order is kept. In XML Schema, keyref fields match the referenced key's fields by
   * position.
   */
  public void addField(String xpath) {
    fields.add(xpath);
  }

  /**
   * @return xpaths for all fields in key(ref)
   */
  public List<String> getFields() {
    // Returns the live list, so changes by callers show up in this key def.
    return fields;
  }

}
