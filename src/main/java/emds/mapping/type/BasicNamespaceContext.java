package emds.mapping.type;

import emds.epi.decl.exceptions.SyntaxException;
import emds.util.SourcePos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The Class BasicNamespaceContext manages the namespace declarations
 * within a scope. In particular it holds the default namespace of the scope
 * (starting from the outer editor this is the target namespace)
 * and the additional namespace prefix declarations.
 */
public class BasicNamespaceContext implements NamespaceContext, Cloneable {

    /**
     * The prefix declarations (without the default namespace).
     */
    private LinkedList<NamespaceDeclaration> pairs = new LinkedList<NamespaceDeclaration>();

    /**
     * The default namespace. When the context has no default namespace the value is
     * null (for creation with the default constructor)
     */
    private String defaultNamespace;

    /**
     * Creates an empty namespace context without default namespace
     */
    public BasicNamespaceContext() {
        defaultNamespace = null;
    }

    /**
     * Creates an empty namespace context with specified default namespace
     * 
     * @param defaultURI --
     *                The default namespace URI.
     */
    public BasicNamespaceContext(String defaultURI) {
        this.defaultNamespace = defaultURI;
    }

    /**
     * Creates a new context from namespace declarations at current stream reader position
     * 
     * @param reader --
     *                The reader contains the namespace declarations of the current
     *                element
     */
    public BasicNamespaceContext(XMLStreamReader reader) {
        // Starts at the empty URI, not null. An element without an xmlns declaration still gives
        // hasDefaultNamespace() false, since null and empty both count as no default there.
        this.defaultNamespace = "";
        int namespaceCount = reader.getNamespaceCount();
        for (int i = 0; i < namespaceCount; i++) {
            String prefix = reader.getNamespacePrefix(i);
            String uri = reader.getNamespaceURI(i);
            // A null or empty prefix is the xmlns declaration itself. It sets the default
            // namespace instead of adding a pair, so this loop never stores an empty prefix in
            // pairs.
            if (prefix == null || prefix.length() == 0)
                this.defaultNamespace = uri;
            else
                this.pairs.add(new NamespaceDeclaration(prefix, uri));
        }
    }

    /**
     * Creates a clone of this
     */
    @Override
    public BasicNamespaceContext clone() {
        // Copying through put builds new declaration objects, so setURI or setPrefix on the
        // clone's pairs does not reach this context. Any xml or xmlns entries are dropped by put.
        BasicNamespaceContext result = new BasicNamespaceContext(this.defaultNamespace);
        for (NamespaceDeclaration decl : this.pairs)
            result.put(decl.getPrefix(), decl.getNamespaceURI());
        return result;
    }

    /**
     * Gets the maximum namespace prefix number used.
     * 
     * @return the maximum namespace number
     */
    private int getMaxNsId() {
        // Starts at 0, so a context without numbered nsN prefixes makes newPrefix return ns1.
        int maxId = 0;
        for (NamespaceDeclaration decl : this.pairs) {
            String prefix = decl.getPrefix();
            if (prefix.startsWith("ns")) {
                // The two skip1 calls pass the leading "ns" so readInt sees what follows. A prefix
                // whose rest cannot be read as an int raises SyntaxException and is left out of
                // the maximum.
                SourcePos pos = new SourcePos(prefix, 1);
                try {
                    pos.skip1();
                    pos.skip1();
                    int nsId = pos.readInt();
                    if (nsId > maxId)
                        maxId = nsId;
                } catch (SyntaxException ignore) {
                    /* ignore prefix */
                }
            }
        }
        return maxId;
    }

    /**
     * Get a unused prefix
     * 
     * @return --
     *         The new prefix
     */
    public String newPrefix() {
        // The number is one above the highest existing nsN, not the first free gap. With ns1 and
        // ns5 declared the result is ns6.
        int maxId = getMaxNsId();
        return "ns" + (maxId + 1);
    }

    /**
     * Adds the namespaces of the context to the specified context. Namespace
     * prefix conflicts are resolved by renaming the prefix.
     * 
     * @param context
     *                --
     *                The target context
     * 
     */
    public void addNamespacesTo(BasicNamespaceContext context) {
        // Adding a context to itself would only rebind every prefix to its own URI.
        if (this == context)
            return; // no need to add namespaces
        boolean hasDefaultNamespace = hasDefaultNamespace();
        boolean contained = false;
        int maxNsId = context.getMaxNsId();
        for (NamespaceDeclaration decl : this.pairs) {
            String prefix = decl.getPrefix();
            String uri = decl.getNamespaceURI();
            // Notes whether the source's default URI also has an explicit prefix here. If so it
            // travels with that prefix, and no extra nsN is created for it after the loop.
            if (!contained && hasDefaultNamespace && uri.equals(this.defaultNamespace))
                contained = true;
            // For an unknown prefix getNamespaceURI returns the empty URI, which marks the prefix
            // as free in the target.
            String existing = context.getNamespaceURI(prefix);
            if (existing.equals(XMLConstants.NULL_NS_URI)) {
                context.put(prefix, uri);
            } else if (!existing.equals(uri)) {
                // Conflicting prefix: the target keeps its own binding and the URI is added under
                // a fresh nsN. The number is taken from the target's current state, so each
                // conflict in this loop gets a higher number.
                maxNsId = context.getMaxNsId() + 1;
                context.put("ns" + maxNsId, uri);
            }
        }
        // A default URI with no prefix of its own in this context is carried over under a
        // generated nsN. The target's own default namespace is never changed by this method.
        if (hasDefaultNamespace && !contained) {
            maxNsId = context.getMaxNsId() + 1;
            context.put("ns" + maxNsId, this.defaultNamespace);
        }
    }

    /**
     * Add a namespace to an namespace context.
     * 
     * @param prefix
     *                --
     *                The preferred prefix. For handling conflicts see return
     *                value.
     * @param uri
     *                --
     *                The URI to add
     * @return --
     *         The new prefix. Note that there may be a conflict in which the
     *         method returns a different prefix than the preferred one.
     * @throws IllegalArgumentException
     *                 if prefix is null
     */
    public String addNamespace(String prefix, String uri) {
        if (prefix == null) {
            throw new IllegalArgumentException("namespace prefix must not be null");
        } else {
            // If the prefix is already bound to the same URI nothing is added, and the preferred
            // prefix is returned.
            String existing = getNamespaceURI(prefix);
            if (existing.equals(XMLConstants.NULL_NS_URI)) {
                put(prefix, uri);
            } else if (!existing.equals(uri)) {
                // Conflict: the URI is bound under a generated nsN and that name is returned, so
                // callers must use the return value, not the prefix they passed.
                prefix = newPrefix();
                put(prefix, uri);
            }
        }
        return prefix;
    }

    /**
     * Put a namespace declaration to the context. If the prefix is null or empty the
     * namespace URI becomes the default namespace. If the prefix is xml or
     * xmlns the option is ignored (these are predefined prefixes).
     * 
     * @param prefix
     *                --
     *                The new namespace prefix
     * @param uri
     *                --
     *                The namespace URI
     */
    public void put(String prefix, String uri) {
        // NULL_NS_URI is the empty string, so an empty prefix here means the default namespace.
        if (prefix == null || prefix.equals(XMLConstants.NULL_NS_URI)) {
            setDefaultNamespace(uri);
        } else if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
            return;
        } else if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
            return;
        } else {
            // A prefix that already exists is rebound in place and keeps its list position, so put
            // never adds a second pair for the same prefix.
            for (NamespaceDeclaration decl : this.pairs) {
                if (decl.hasPrefix(prefix)) {
                    decl.setURI(uri);
                    return;
                }
            }
            this.pairs.add(new NamespaceDeclaration(prefix, uri));
        }
    }

    /**
     * Removes a namespace prefix from the namespace pairs
     * 
     * @param prefix
     *                The namespace prefix to be removed
     */
    public void removePrefix(String prefix) {
        Iterator<NamespaceDeclaration> iterator = this.pairs.iterator();
        while (iterator.hasNext()) {
            NamespaceDeclaration decl = iterator.next();
            // Only the first pair with the prefix is removed; put keeps prefixes unique.
            if (decl.hasPrefix(prefix)) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Removes a namespace from the namespace pairs
     * 
     * @param uri
     *                The namespace URI to be removed
     */
    public void removeURI(String uri) {
        Iterator<NamespaceDeclaration> iterator = this.pairs.iterator();
        while (iterator.hasNext()) {
            NamespaceDeclaration decl = iterator.next();
            // Removes every prefix bound to the URI. The default namespace itself is not touched.
            if (decl.hasURI(uri))
                iterator.remove();
        }
    }

    /**
     * Sets the default namespace for the scope. The default namespace is the
     * target namespace of the schema
     * 
     * @param defaultNamespace
     *                --
     *                The default namespace to set
     * @return --
     *         true if default namespace was changed
     */
    public boolean setDefaultNamespace(String defaultNamespace) {
        // null and the empty string are distinct here. Going from null to "" reports a change,
        // even though both mean "no default" elsewhere.
        boolean same = (this.defaultNamespace == null) ? defaultNamespace == null
                : this.defaultNamespace.equals(defaultNamespace);
        if (same)
            return false;
        this.defaultNamespace = defaultNamespace;
        return true; // defaultNamespace changed
    }

    /**
     * Sets a prefix for the default namespace. If no default namespace is set,
     * this method does nothing. If the prefix is null or empty, it removes the
     * prefix declaration of the default namespace.
     * 
     * @param newPrefix
     *                --
     *                The default namespace prefix. Null means remove existing prefix for
     *                default namespace
     */
    public void setDefaultPrefix(String newPrefix) {
        if (this.defaultNamespace == null || this.defaultNamespace.equals(XMLConstants.NULL_NS_URI))
            return; // Cant be changed
        Iterator<NamespaceDeclaration> iterator = this.pairs.iterator();
        while (iterator.hasNext()) {
            NamespaceDeclaration decl = iterator.next();
            // Only the first pair bound to the default URI is renamed or removed; other prefixes
            // for the same URI stay.
            if (decl.hasURI(this.defaultNamespace)) {
                if (newPrefix == null || newPrefix.equals(XMLConstants.NULL_NS_URI))
                    iterator.remove();
                else
                    decl.setPrefix(newPrefix);
                return;
            }
        }
        // No pair was bound to the default URI, so a non-empty prefix is added as a new
        // declaration.
        if (newPrefix != null && !newPrefix.equals(XMLConstants.NULL_NS_URI))
            this.pairs.add(new NamespaceDeclaration(newPrefix, this.defaultNamespace));
    }

    /**
     * Gets the default namespace. If no default namespace is set, an empty string is returned
     * 
     * @return the default namespace URI
     */
    public String getDefaultNamespace() {
        return (this.defaultNamespace == null) ? XMLConstants.NULL_NS_URI : this.defaultNamespace;
    }

    /**
     * Serializes the namespace declarations to the XML stream writer
     * 
     * @param writer
     *                The XML stream writer
     * @throws XMLStreamException
     */
    public void serializePairs(XMLStreamWriter writer) throws XMLStreamException {
        // Pairs with an empty prefix or an empty URI are not written. They would become a default
        // declaration or an undeclaration instead of a prefix binding.
        for (NamespaceDeclaration decl : this.pairs)
            if (!decl.hasPrefix(XMLConstants.NULL_NS_URI) && !decl.hasURI(XMLConstants.NULL_NS_URI))
                writer.writeNamespace(decl.getPrefix(), decl.getNamespaceURI());
    }

    /**
     * Serializes the namespace context to the XML stream writer
     * 
     * @param writer
     *                The XML stream writer
     * @throws XMLStreamException
     */
    public void serialize(XMLStreamWriter writer) throws XMLStreamException {
        if (this.defaultNamespace != null && !this.defaultNamespace.equals(XMLConstants.NULL_NS_URI))
            writer.writeDefaultNamespace(this.defaultNamespace);
        serializePairs(writer);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(100);
        if (this.defaultNamespace != null && !this.defaultNamespace.equals(XMLConstants.NULL_NS_URI)) {
            builder.append("xmlns=");
            builder.append(this.defaultNamespace);
            builder.append(' ');
        }
        for (NamespaceDeclaration decl : this.pairs) {
            if (decl.hasPrefix(XMLConstants.NULL_NS_URI) || decl.hasURI(XMLConstants.NULL_NS_URI))
                continue;
            builder.append("xmlns:");
            builder.append(decl.getPrefix());
            builder.append('=');
            builder.append(decl.getNamespaceURI());
            builder.append(' ');
        }
        return builder.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
     * 
     * @param prefix The namespace prefix
     * @return The namespace to which the prefix is assigned. If the prefix is not
     *         assigned an empty string (NULL NS is returned)
     * @throws IllegalArgumentException
     *                 if prefix is null
     */
    @Override
    public String getNamespaceURI(String prefix) {
        // Follows the NamespaceContext contract: a null prefix is rejected and an unbound prefix
        // gives NULL_NS_URI. The empty prefix maps to the default namespace, or "" when there is
        // none.
        if (prefix == null)
            throw new IllegalArgumentException("namespace prefix must not be null");
        else if (prefix.equals(XMLConstants.NULL_NS_URI))
            return getDefaultNamespace();
        else if (prefix.equals(XMLConstants.XML_NS_PREFIX))
            return XMLConstants.XML_NS_URI;
        else if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE))
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        // The first pair with the prefix wins.
        for (NamespaceDeclaration decl : this.pairs) {
            if (decl.hasPrefix(prefix))
                return decl.getNamespaceURI();
        }
        return XMLConstants.NULL_NS_URI;
    }

    /**
     * Gets the prefix that is assigned to the namespace. If this namespace is the
     * default namespace the prefix is an empty String
     * 
     * @param namespaceURI
     *                --
     *                The namespace URI
     * @return --
     *         The prefix or null if the namespace is not assigned in this context
     */
    @Override
    public String getPrefix(String namespaceURI) {
        // The default namespace is checked first, so a URI that is both default and prefixed
        // reports the empty prefix here. getRealPrefix gives the declared one.
        if (this.defaultNamespace != null && namespaceURI.equals(this.defaultNamespace))
            return XMLConstants.NULL_NS_URI;
        else
            return getRealPrefix(namespaceURI);
    }

    /**
     * Gets a declared prefix for a namespace, ignoring the default namespace.
     * 
     * @param namespaceURI
     *                --
     *                The namespace URI
     * @return --
     *         The prefix or null if the namespace is not assigned in this context.
     *         Note that the prefix may be the default namespace but it is accessed
     *         with prefix.
     */
    public String getRealPrefix(String namespaceURI) {
        if (namespaceURI.equals(XMLConstants.XML_NS_URI))
            return XMLConstants.XML_NS_PREFIX;
        else if (namespaceURI.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI))
            return XMLConstants.XMLNS_ATTRIBUTE;
        for (NamespaceDeclaration decl : this.pairs) {
            if (decl.hasURI(namespaceURI))
                return decl.getPrefix();
        }
        return null;
    }

    /**
     * Construct a prefixed name (with prefix) for a qualified name with namespace. 
     * If the name has no prefix and its namespace has no declared prefix or the
     * name has no namespace, the method returns a non-prefixed name (without prefix).
     * 
     * @param name
     *                The name with namespace
     * @return The prefixed local name
     */
    public String getPrefixedName(QName name) {
        String localName = name.getLocalPart();
        String prefix = name.getPrefix();
        if (prefix == null || prefix.equals(XMLConstants.NULL_NS_URI)) {
            String namespaceURI = name.getNamespaceURI();
            if (namespaceURI.equals(XMLConstants.NULL_NS_URI)) {
                return localName;
            } else {
                // getRealPrefix is used instead of getPrefix, so a default URI that also has a
                // prefix is written with that prefix. A URI that is only the default falls back to
                // the bare local name.
                prefix = getRealPrefix(namespaceURI);
                if (prefix == null || prefix.length() <= 0)
                    return localName;
            }
        }
        // A prefix already carried by the QName is used as is, even if this context does not
        // declare it.
        return prefix + ':' + localName;
    }

    /**
     * Checks for default namespace.
     * 
     * @return true, if default namespace
     */
    public boolean hasDefaultNamespace() {
        return this.defaultNamespace != null && !this.defaultNamespace.equals(XMLConstants.NULL_NS_URI);
    }

    /**
     * Gets the namespace pairs. The namespace pairs contain the defined prefixes
     * and the default namespace with the empty prefix if no prefix is declared for it.
     * The list and its pairs are copies, i.e. modifying them does not change this
     * namespace context
     * 
     * @return --
     *         The namespace pairs
     */
    public List<NamespaceDeclaration> getNamespacePairs() {
        // The returned pairs are new objects, so editing them does not change this context.
        ArrayList<NamespaceDeclaration> result = new ArrayList<NamespaceDeclaration>();
        boolean hasDefault = hasDefaultNamespace();
        boolean foundDefault = false;
        for (NamespaceDeclaration pair : this.pairs) {
            if (hasDefault && !foundDefault)
                foundDefault = pair.hasURI(this.defaultNamespace);
            String prefix = pair.getPrefix();
            String uri = pair.getNamespaceURI();
            NamespaceDeclaration newPair = new NamespaceDeclaration(prefix, uri);
            result.add(newPair);
        }
        // A default namespace with no prefix of its own is listed last, with the empty prefix.
        if (hasDefault && !foundDefault)
            result.add(new NamespaceDeclaration(XMLConstants.NULL_NS_URI, this.defaultNamespace));
        return result;
    }

    /**
     * Gets the prefixes declared for the namespace URI. The default namespace
     * is not reported by its empty prefix.
     * 
     * @param namespaceURI
     *                --
     *                The namespace in which the prefixes are searched .
     * @return --
     *         The prefixes.
     */
    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        LinkedList<String> result = new LinkedList<String>();
        /* it can have multiple prefixes that match a namespace */
        for (NamespaceDeclaration pair : this.pairs) {
            if (pair.hasURI(namespaceURI))
                result.add(pair.getPrefix());
        }
        return result.iterator();
    }

    /**
     * Sample run: p2 is rebound from NS2 to NS3 in place and p1 is removed, leaving p0=NS2 and
     * p2=NS3 with an empty default.
     */
    public static void main(String[] args) {
        BasicNamespaceContext context = new BasicNamespaceContext("");
        context.put("p0", "NS2");
        context.put("p1", "NS1");
        context.put("p2", "NS2");
        context.put("p2", "NS3");
        context.removePrefix("p1");
    }

}
