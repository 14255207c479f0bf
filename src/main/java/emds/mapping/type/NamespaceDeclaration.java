/*
 * Holds a changeable pair of a namespace prefix and its URI, tests either part against a given
 * string, and prints the pair as prefix:URI text.
 */
package emds.mapping.type;

import java.io.Serializable;

public class NamespaceDeclaration implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String prefix, namespaceURI;

    public NamespaceDeclaration(String prefix, String uri)
    {
        this.prefix = prefix;
        this.namespaceURI = uri;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public boolean hasPrefix(String prefix)
    {
        // The match is exact and case-sensitive, and a null argument gives false.
        return this.prefix.equals(prefix);
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    public boolean hasURI(String uri)
    {
        return namespaceURI.equals(uri);
    }

    public void setURI(String uri)
    {
        this.namespaceURI = uri;
    }

    @Override
    public String toString()
    {
        // The char joins as text because a String comes first, so prefix "xs" with URI "u" gives
        // "xs:u".
        return prefix+':'+namespaceURI;
    }

}
