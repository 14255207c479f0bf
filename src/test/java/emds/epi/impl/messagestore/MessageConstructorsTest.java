/*
 * Builds messages through the positional constructors (typed and generic) and the decorated
 * extended constructor, each wrapping a MessageConstructor from the store that
 * MessageStoreTest.boot prepares. def assembles an element definition tree with occurrence bounds,
 * and xml serializes a message's root element so results are compared as text. The typed
 * constructor places values by that tree and rejects unknown segments and surplus values. The
 * generic constructor instead names elements from positions under its root.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;

import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The positional and decorated message constructors build messages through the store's
 * MessageConstructor.
 */
public class MessageConstructorsTest
{
    /**
     * Shared with MessageStoreTest and set once in boot before any test uses constructor.
     */
    static MessageStore store;

    @BeforeAll
    static void boot()
    {
        // Reuses the same server start and impersonation as MessageStoreTest, so the store comes
        // from a running server.
        MessageStoreTest.boot();
        store = MessageStoreTest.store;
    }

    static MessageConstructor constructor(String root) throws Exception
    {
        // Each call returns a new constructor for an unqualified root name, with no properties and
        // the last flag false.
        return store.getMessageBuilder(new QName(root), null, MessageConstructor.class, false);
    }

    static String xml(Message message) throws Exception
    {
        StringWriter out = new StringWriter();
        XMLHelper.writeNode(out, message.getContent(DOMRepresentation.class).getDocument().getDocumentElement(), "UTF-8", false);
        return out.toString();
    }

    static XMLElementDef def(BaseContentDef parent, String name, int min, String max)
    {
        // A child is created at index parent.getChildDefCount(), the next free position, so
        // children keep the order in which def is called.
        XMLElementDef def = parent == null ? new XMLElementDef("", false) : new XMLElementDef(parent, parent.getChildDefCount(), false);
        // max is text, so "1" and "unbounded" both fit; min 0 marks a field as optional.
        def.init(name, name, min, max);
        return def;
    }

    @Test
    public void typedConstructorFollowsTheType() throws Exception
    {
        XMLElementDef msg = def(null, "msg", 1, "1");
        XMLElementDef seg1 = def(msg, "SEG1", 1, "1");
        def(seg1, "f1", 0, "1");
        def(seg1, "f2", 0, "1");
        XMLElementDef seg2 = def(msg, "SEG2", 0, "unbounded");
        def(seg2, "g1", 0, "1");

        TypedPositionalMessageConstructor typed = new TypedPositionalMessageConstructor(constructor("msg"), "TEST");
        typed.setBaseType(msg);
        typed.createStructure("SEG1");
        // A null value leaves f1 out, so "b" lands in f2, and the expected XML has no f1 element.
        typed.addValue(null);
        typed.addValue("b");
        typed.createStructure("SEG2");
        typed.addValue("x");
        typed.createStructure("SEG2");
        typed.addValue("y");
        // SEG2 declares only g1, so a second value after "y" exceeds the segment and is refused.
        assertThrows(TechnicalException.class, () -> typed.addValue("too many"));
        typed.done();
        assertEquals("<msg><SEG1><f2>b</f2></SEG1><SEG2><g1>x</g1></SEG2><SEG2><g1>y</g1></SEG2></msg>",
            xml(typed.getMessageConstructor().getMessage()));

        TypedPositionalMessageConstructor unknown = new TypedPositionalMessageConstructor(constructor("msg"), "TEST");
        unknown.setBaseType(msg);
        // SEG9 is not declared under msg, so the structure cannot be created.
        assertThrows(TechnicalException.class, () -> unknown.createStructure("SEG9"));
    }

    @Test
    public void genericAndDecoratedConstructors() throws Exception
    {
        // Elements are named from the parent name plus a 1-based position, giving msg.1, msg.2 and
        // msg.2.1; after setRepeat(true), "c" repeats msg.2.1 instead of opening msg.2.2.
        GenericPositionalMessageConstructor generic = new GenericPositionalMessageConstructor("", constructor("msg"));
        generic.createStructure("msg");
        generic.addValue("a");
        generic.createStructure();
        generic.addValue("b");
        generic.setRepeat(true);
        generic.addValue("c");
        generic.done();
        assertEquals("<msg><msg.1>a</msg.1><msg.2><msg.2.1>b</msg.2.1><msg.2.1>c</msg.2.1></msg.2></msg>",
            xml(generic.getMessageConstructor().getMessage()));

        DecoratedExtendedMessageConstructor decorated = new DecoratedExtendedMessageConstructor(constructor("doc"));
        decorated.createElement(new QName("doc"), null);
        decorated.setAttribute("id", "7");
        // In the expected text the CDATA content appears as escaped characters, &lt;x&gt;, in the
        // serialized root.
        decorated.addCDATASection("<x>");
        decorated.closeElement();
        assertEquals("<doc id=\"7\">&lt;x&gt;</doc>", xml(decorated.getMessage()));
    }
}
