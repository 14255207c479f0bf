/*
 * Resolves a prefixed token, in an element's scope, into a QName.
 */
package emds.util.wsdl.xml;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public interface QNameResolver {
    public QName getFromPrefixToken (Element node, String prefixToken);
}
