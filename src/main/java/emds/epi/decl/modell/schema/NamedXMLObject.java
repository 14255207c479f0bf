/*
 * Contract for schema objects that expose a qualified XML name.
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public interface NamedXMLObject {
  public QName getQName();
}
