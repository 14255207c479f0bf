package emds.epi.decl.exceptions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * A technical exception reports the repeat flag its thrower gave, whatever else it carries; the retry logic
 * of work items and timers rests on it.
 */
class TechnicalExceptionTest
{
    @Test
    void repeatFlagIsTheThrowers()
    {
        IOException cause = new IOException("connection reset");

        // Each constructor keeps the thrower's flag, whether or not a cause is attached.
        assertTrue(new TechnicalException("database not reachable", true).canRepeatAction());
        assertFalse(new TechnicalException("database not reachable", false).canRepeatAction());
        assertTrue(new TechnicalException(cause, true).canRepeatAction());
        assertFalse(new TechnicalException(cause, false).canRepeatAction());
        assertTrue(new TechnicalException("send failed", cause, true).canRepeatAction());
        assertFalse(new TechnicalException("send failed", cause, false).canRepeatAction());
    }

    @Test
    void notSupportedIsNeverRepeated()
    {
        // NotSupportedException reports false with no flag given.
        EpiBaseException exception = new NotSupportedException("exception.method_not_supported");

        assertFalse(exception.canRepeatAction());
    }
}
