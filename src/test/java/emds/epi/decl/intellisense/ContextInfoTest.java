/*
 * Feeds a field, two methods and a variable declaration to ContextInfo and checks each entry's
 * display text, category and replacement text, in the order the entries were added.
 */
package emds.epi.decl.intellisense;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The completion menu for a class offers its fields as attributes and its methods with their
 * signature, the first argument marked for replacement.
 */
class ContextInfoTest
{
    /** The class the completion is asked for. */
    static class Order
    {
        public String id;

        /**
         * Has two parameters, so the replacement marks only the first one, String.
         */
        public int count(String item, long since)
        {
            return 0;
        }

        /**
         * Has no parameters, so its replacement text has no marker.
         */
        public void clear()
        {
        }
    }

    @Test
    void entriesForTheMembersOfAClass() throws Exception
    {
        ContextInfo info = new ContextInfo();
        info.add(Order.class.getField("id"));
        info.add(Order.class.getMethod("count", String.class, long.class));
        info.add(Order.class.getMethod("clear"));
        // A declared variable is listed as an attribute, with the simple name of its type.
        info.add(new JavaVariableDeclaration("total", Long.class));

        List<ContextInfoEntry> entries = info.getEntries();
        // The display text is the name, then " - ", then the simple type name, and parameter types
        // are joined by commas without spaces.
        assertEquals(List.of("id - String", "count(String,long) - int", "clear() - void", "total - Long"),
            entries.stream().map(ContextInfoEntry::toString).collect(Collectors.toList()));
        assertEquals(List.of(ContextInfoEntry.CAT_ATTRIBUTE, ContextInfoEntry.CAT_METHOD, ContextInfoEntry.CAT_METHOD,
            ContextInfoEntry.CAT_ATTRIBUTE), entries.stream().map(ContextInfoEntry::getCategory).collect(Collectors.toList()));
        // The first parameter is wrapped in %A and %E, and all three arguments are null here.
        assertEquals(List.of("id", "count(%AString%E,long)", "clear()", "total"),
            entries.stream().map(e -> e.getReplacementText(null, null, null)).collect(Collectors.toList()));
    }
}
