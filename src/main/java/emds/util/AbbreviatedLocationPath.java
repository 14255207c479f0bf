/*
 * Evaluates a slash-separated path against the structured content of a message and returns the
 * text of the first element or attribute that matches. The constructor splits the expression on
 * "/" and turns the segments into a chain of steps, each holding the step that follows it.
 * evaluate hands the message's root node to the first step, and each step searches the children of
 * its context node and passes matching children on to the next step. A null from a step means no
 * match; child and recursive steps then try later nodes, and the first non-null text becomes the
 * result.
 */
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.type.SimpleTypes;

import javax.xml.namespace.QName;

/**
 * AbbreviatedLocationPath ist ein dynamischer Ausdruck, der einen Pfad durch eine Baumstruktur durchsucht
 * und den Inhalt des gefundenen Elementes zurueckliefert.
 * Verwendet die vereinfachte Syntax:
 * <entryElement>{"/" <entryName> [ "[" <index> "]"]} [ "@" <attributeName> ]
 * bzw.
 * <entryElement>{"/" (<entryName> [ "[" <index> "]" ], <recursiveDescend>)} [ "@" <attributeName> ]
 * <recursiveDescend> ::= {"/" (<entryName>, <recursiveDescend>)}  [ "@" <entryName> ]
 */
public class AbbreviatedLocationPath implements DynamicExpression
{
    // ein einzelner Pfadabschnitt
    private interface LocationStep
    {
        /**
         * Returns the text found at or below baseNode, or null when nothing matches; the null is
         * what lets callers go on to further nodes.
         */
        public String evaluate(StructuredNode baseNode) throws Exception;
    }


    // Pfadabschnitt, der ein Kindelement adressiert
    private static class ChildLocationStep implements LocationStep
    {
        protected String stepName; // Name des Kindelementes

        /**
         * null when this is the last step, in which case the matched child's own value is the
         * result.
         */
        protected LocationStep next; // naechster Schritt in der Pfadkette


        public ChildLocationStep(String stepName, LocationStep next)
        {
            this.stepName = stepName;
            this.next = next;
        }


        /**
         * Walks the children in order and compares only the local name. A match either yields its
         * string value, when this is the last step, or is handed to the next step; a null from the
         * next step moves on to later siblings of the same name. For "a/b" with two a children
         * where only the second has a b, the second a's b value is returned.
         */
        @Override
        public String evaluate(StructuredNode contextNode) throws Exception
        {
            NodeIterator it = contextNode.getChildren();

            try
            {
                while (it.hasNext())
                {
                    StructuredNode childNode = it.next();
                    if (childNode.getName().getLocalPart().equals(stepName))
                    {
                        if (next == null)
                        {
                            return (String)childNode.getNodeValue(SimpleTypes.STRING, "");
                        }
                        String result = next.evaluate(childNode);
                        if (result != null)
                        {
                            return result;
                        }
                    }
                }

                return null; // kein Treffer
            }
            finally
            {
                // Runs on every exit, including a return from inside the loop or an exception
                // thrown by the next step.
                it.close();
            }
        }
    }

    // Pfadabschnitt, der einen Zweig des Dokumentenbaums absucht
    private static class RecursiveLocationStep implements LocationStep
    {
        protected LocationStep next;


        /**
         * Construct a recursive search for the next location step.
         * 
         * @param next location step
         */
        public RecursiveLocationStep(LocationStep next)
        {
            this.next = next;
        }


        /**
         * Produced by an empty path segment, so "//x" or a leading "/x" finds x at any depth. The
         * next step is tried at the context node first, then for each child in document order at
         * that child and then in the subtree below it. The result is therefore the first match in
         * depth-first order.
         */
        @Override
        public String evaluate(StructuredNode contextNode) throws Exception
        {
            // Pruefe ob der naechste Schritt direkt am Kontextknoten passt
            String direct = next.evaluate(contextNode);
            if (direct != null)
            {
                return direct;
            }

            NodeIterator it = contextNode.getChildren();

            try
            {
                while (it.hasNext())
                {
                    StructuredNode childNode = it.next();
                    // Pruefe ob der naechste Schritt passt
                    String result = next.evaluate(childNode);
                    if (result != null)
                    {
                        return result;
                    }

                    // rekursiv durchsuchen
                    result = evaluate(childNode);
                    if (result != null)
                    {
                        return result;
                    }
                }

                return null; // kein Treffer
            }
            finally
            {
                it.close();
            }
        }
    }

    // Pfadabschnitt, der ein Kindelement mit einem bestimmten Index adressiert
    private static class IndexLocationStep extends ChildLocationStep
    {
        private int index; // zu suchender Index


        public IndexLocationStep(String stepName, LocationStep next, int index)
        {
            super(stepName, next);
            this.index = index;
        }


        /**
         * indexPos counts down on each child named stepName, so the index is zero-based: "item[1]"
         * selects the second item child. A null from the next step is returned as it is, without
         * trying later siblings.
         */
        @Override
        public String evaluate(StructuredNode contextNode) throws Exception
        {
            NodeIterator it = contextNode.getChildren();

            int indexPos = index; // aktuelle Suchposition

            try
            {
                while (it.hasNext())
                {
                    StructuredNode childNode = it.next();
                    if (childNode.getName().getLocalPart().equals(stepName))
                    {
                        if (indexPos == 0)
                        {
                            if (next == null)
                            {
                                return (String)childNode.getNodeValue(SimpleTypes.STRING, "");
                            }
                            return next.evaluate(childNode);
                        }
                        indexPos--;
                    }
                }

                return null; // kein Treffer
            }
            finally
            {
                it.close();
            }
        }
    }

    // Pfadabschnitt, der ein Attribut liest
    private static class AttributeLocationPath implements LocationStep
    {
        protected String attributeName; // Name des Attributes


        public AttributeLocationPath(String attributeName)
        {
            this.attributeName = attributeName;
        }


        @Override
        public String evaluate(StructuredNode contextNode) throws Exception
        {
            // Compares only the local part of each attribute name, returns the first hit read as a
            // string, and returns null when no attribute matches.
            for (QName attribute : contextNode.getAttributeNames())
            {
                if (attributeName.equals(attribute.getLocalPart()))
                {
                    return (String)contextNode.getAttrValue(attribute, SimpleTypes.STRING, "");
                }
            }

            return null;
        }
    }


    private LocationStep firstLocationPath;


    /**
     * Parse a dynamic argument expression.
     * 
     * @param pathExpression path expression
     */
    public AbbreviatedLocationPath(String pathExpression)
    {
        // String.split drops trailing empty strings, so "a/b/" builds the same chain as "a/b". A
        // leading "/" gives an empty first segment and so a recursive step.
        firstLocationPath = createLocationStep(0, pathExpression.split("/"));
    }


    @Override
    public boolean requiresMessage()
    {
        // evaluate reads from a Message and yields "" for any other context.
        return true;
    }


    // erkenne Pfadabschnitte
    private LocationStep createLocationStep(int pos, String[] entries)
    {
        // Builds the chain back to front by recursion: each segment's step receives the step for
        // the following segment as next, and past the last segment null ends the chain.
        if (pos >= entries.length)
        {
            return null;
        }

        final String element = entries[pos];

        // Position eines moeglichen Index
        int startIdx = entries[pos].indexOf('[');
        int index = 0;

        // The checks run in this order. An "@" segment becomes an attribute step and ends the
        // chain, so any segments after it are ignored. A "[" counts only after the first
        // character, so a segment "[2]" on its own is taken as a plain child name.
        if (element.startsWith("@"))
        {
            // Attribut gefunden
            return new AttributeLocationPath(element.substring(1));
        }
        else if (startIdx > 0)
        {
            // Index gefunden
            int endIdx = element.indexOf(']');
            // For "item[2]": startIdx is 4, endIdx is 6, param is "2" and name is "item". A
            // missing "]" makes substring throw, and non-digit text makes parseInt throw
            // NumberFormatException, both in the constructor.
            String param = element.substring(startIdx + 1, endIdx);
            index = Integer.parseInt(param);
            final String name = element.substring(0, startIdx);
            return new IndexLocationStep(name, createLocationStep(pos + 1, entries), index);
        }
        else if (element.length() > 0)
        {
            return new ChildLocationStep(element, createLocationStep(pos + 1, entries));
        }
        else
        {
            // An empty segment comes from a leading "/" or from "//".
            return new RecursiveLocationStep(createLocationStep(pos + 1, entries));
        }
    }


    // werte den Pfad auf dem Inhalt der Nachricht aus
    @Override
    public String evaluate(Object baseContext) throws EpiBaseException
    {
        // A non-Message context yields "", while a path with no match yields null.
        if (!(baseContext instanceof Message))
        {
            return "";
        }

        Message message = (Message)baseContext;

        StructuredValue content = null;
        StructuredNode node = null;

        try
        {
            content = message.getContent(StructuredValue.class);
            node = content.getRoot();
            return firstLocationPath.evaluate(node);
        }
        catch (Exception e)
        {
            // EpiBaseException instances pass through unchanged. Any other exception, including
            // runtime errors raised inside the steps, is wrapped in a TechnicalException.
            if (e instanceof EpiBaseException)
            {
                throw (EpiBaseException)e;
            }
            throw new TechnicalException("Failed to load child", e, true);
        }
        finally
        {
            // Closes the content once the step chain has finished reading from its root, and only
            // when getContent succeeded.
            if (content != null)
            {
                content.close();
            }
        }
    }
}
