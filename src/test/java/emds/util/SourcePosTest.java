/*
 * Tests that `SourcePos` reads names, integers and quoted strings while skipping spaces, line
 * breaks and block comments and tracking the line. It also checks that errors name the file, line
 * and column, and that an unterminated comment and an invalid variable name are rejected.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.SyntaxException;

import org.junit.jupiter.api.Test;

/** SourcePos reads tokens over lines and comments and reports errors at their position. */
class SourcePosTest
{
    @Test
    void tokenizesAndReportsPositions() throws Exception
    {
        // `skipSpace` crosses the block comment and the line break, so the line number becomes 2
        // before `name` is read.
        SourcePos pos = new SourcePos("count = 42 /* c */\n  name = 'its' ;", "f.txt", 1);
        assertEquals("count", pos.readName());
        pos.skipSpace();
        pos.expect('=');
        assertEquals(42, pos.readInt());
        pos.skipSpace();
        assertEquals(2, pos.getLine());
        assertEquals("name", pos.readName());
        pos.skipSpace();
        pos.expect('=');
        pos.readString('\'', "string");
        pos.skipSpace();
        // The next character is `;`; in `  name = 'its' ;` that is column 16, counted from 1,
        // which the message reports.
        SyntaxException error = assertThrows(SyntaxException.class, () -> pos.expect('='));
        assertTrue(error.getMessage().startsWith("File f.txt, Line 2, Column 16: expected ="), error.getMessage());

        SyntaxException comment = assertThrows(SyntaxException.class, () -> new SourcePos("  /* open", 3).skipSpace());
        assertTrue(comment.getMessage().contains("Line 3"), comment.getMessage());
        // A name containing a space is rejected.
        assertThrows(SyntaxException.class, () -> SourcePos.checkVariableName("bad name"));
    }
}
