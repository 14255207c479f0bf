package emds.mapping.type;

import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * Stacks two namespace contexts, which leads to the lookup in the parent only if there is no mapping in this.
 * This allows to map between models with different (default) namespaces.
 */
public class StackedNamespaceContext implements NamespaceContext
{
  private BasicNamespaceContext parentNamespaces;
  private BasicNamespaceContext localNamespaces;

  public StackedNamespaceContext(BasicNamespaceContext parentNamespaces, BasicNamespaceContext localNamespaces)
  {
    this.parentNamespaces = parentNamespaces;
    this.localNamespaces = localNamespaces;
  }

  /**
   * @see NamespaceContext#getNamespaceURI(String)
   */
  @Override
  public String getNamespaceURI(String prefix)
  {
    // A local prefix bound to "" counts as unbound and falls through to the parent.
    String result = localNamespaces.getNamespaceURI(prefix);
    if((result == null) || result.equals(""))
      result = parentNamespaces.getNamespaceURI(prefix);

    return result;
  }

  /**
   * @see NamespaceContext#getPrefix(String)
   */
  @Override
  public String getPrefix(String namespaceURI)
  {
    // Unlike getNamespaceURI, only null falls through here. An empty local prefix result is
    // returned as is.
    String result = localNamespaces.getPrefix(namespaceURI);
    if(result == null)
      result = parentNamespaces.getPrefix(namespaceURI);

    return result;
  }

  /**
   * @see javax.xml.namespace.NamespaceContext#getPrefixes(String)
   */
  @Override
  public Iterator<String> getPrefixes(String namespaceURI)
  {
    Iterator<String> it = parentNamespaces.getPrefixes(namespaceURI);
    // The result is the union of parent and local prefixes, without duplicates and in no defined
    // order.
    HashSet<String> prefixes = new HashSet<String>();

    for(; it.hasNext();) {
      prefixes.add(it.next());
    }

    it = localNamespaces.getPrefixes(namespaceURI);
    for(; it.hasNext();) {
      prefixes.add(it.next());
    }

    return prefixes.iterator();
  }

  /**
   * Gets the default namespace URI. The local default namespace is used if set, otherwise the parent's. The default
   * namespace has no prefix.
   *
   * @return the default namespace.
   */
  public String getDefaultNamespace()
  {
    String result = localNamespaces.getDefaultNamespace();
    // A local default namespace of null or "" falls back to the parent's.
    if((result == null) || result.equals(""))
      result = parentNamespaces.getDefaultNamespace();

    return result;
  }
}
