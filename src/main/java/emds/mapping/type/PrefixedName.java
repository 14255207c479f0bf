/*
 * Holds an XML name as an optional prefix plus a local name. It renders the name as
 * "prefix:local", or as just the local name when there is no prefix. It resolves the name to a
 * QName against a NamespaceContext passed in by the caller. Equality compares both parts, and two
 * null prefixes count as equal.
 */
package emds.mapping.type;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class PrefixedName
{
  private final String prefix;
  private final String localName;

  public PrefixedName(String prefix, String localName)
  {
    this.prefix = prefix;
    this.localName = localName;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public String getLocalName()
  {
    return localName;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    if(prefix == null) {
      return localName;
    }
    return prefix + ':' + localName;
  }

  public final QName getQName(NamespaceContext namespaces)
  {
    if(prefix == null) {
      return new QName(localName);
    } else {
      // The prefix is resolved at call time, so the namespace depends on whichever context is
      // passed in.
      String namespaceURI = namespaces.getNamespaceURI(prefix);
      return new QName(namespaceURI, localName, prefix);
    }
  }

  /**
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof PrefixedName) {
      PrefixedName other = (PrefixedName) obj;
      if(!localName.equals(other.localName))
        return false;
      if(prefix == null) {
        return other.prefix == null;
      }
      return prefix.equals(other.prefix);
    }
    return false;
  }

  /**
   * @see Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Hashing only the local name stays consistent with equals, because equal names share it;
    // names that differ only by prefix collide.
    return localName.hashCode();
  }

}
