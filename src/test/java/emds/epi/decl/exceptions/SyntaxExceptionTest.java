/*
 * Pins the message that each SyntaxException constructor builds, how a cause is kept, and the
 * repeat flag.
 */
package emds.epi.decl.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * A syntax error names its position in its message, in the "File f, Line l, Column c: text" form that the
 * script compilers read back.
 */
class SyntaxExceptionTest
{
    @Test
    void messageStartsWithPosition()
    {
        assertEquals("Line 3, Column 7: unexpected token",
            new SyntaxException("unexpected token", 3, 7).getMessage());
        assertEquals("File mapping.xml, Line 12, Column 1: unexpected token",
            new SyntaxException("unexpected token", "mapping.xml", 12, 1).getMessage());
        // A fourth argument is appended after the column as " in " plus the text exactly as given,
        // quotes included.
        assertEquals("Line 2, Column 5 in \"Map order\": unknown variable",
            new SyntaxException("unknown variable", 2, 5, "\"Map order\"").getMessage());
    }

    @Test
    void messageWithoutPositionIsKept()
    {
        // With no position given, the message is the text alone, with no prefix.
        assertEquals("name must not be empty", new SyntaxException("name must not be empty").getMessage());
    }

    @Test
    void parserFailureNamesLineAndCause()
    {
        Exception cause = new Exception("unexpected ']'");
        SyntaxException exception = new SyntaxException("XPath exception", null, 4, cause);

        assertEquals("Line 4: XPath exception: unexpected ']'", exception.getMessage());
        assertSame(cause, exception.getCause());
    }

    @Test
    void syntaxErrorIsNotRepeated()
    {
        // A syntax error reports false here, unlike TechnicalException, where the thrower sets the
        // flag.
        assertFalse(new SyntaxException("bad", 1, 1).canRepeatAction());
    }
}
