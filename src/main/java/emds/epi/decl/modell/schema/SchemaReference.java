/*
 * Gives schema components a common accessor for their qualified XML name.
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public interface SchemaReference
{
    QName getQName();
}
