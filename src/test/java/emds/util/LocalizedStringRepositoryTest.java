/*
 * Tests that texts are looked up by key and formatted with their arguments, that an unknown key is
 * returned as itself, and that a German setting still yields English text. The last test checks
 * that every text in the bundle parses as a `MessageFormat` pattern. The language is static state,
 * so it is reset after each test to keep one test's switch from affecting the others.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Texts are looked up by key and formatted with their arguments; a key without text stands for itself, as
 * the type finders expect for display names that are plain text.
 */
class LocalizedStringRepositoryTest
{
    @AfterEach
    void resetLanguage()
    {
        // Restores English after every test, because `otherLanguageFallsBackToEnglish` switches
        // the static language to German.
        LocalizedStringRepository.initialize("en");
    }

    @Test
    void formatsArguments()
    {
        // Each `{n}` is filled from the arguments, and the variadic call and the explicit
        // `Object[]` call format in the same way.
        assertEquals("Unknown variable $order at line 1, column 4",
            LocalizedStringRepository.get("exception.unknown_variable_${0}_at_{1}", "order", "line 1, column 4"));
        assertEquals("Couldn't find schema order.xsd with namespace urn:orders",
            LocalizedStringRepository.get("exception.couldn't_find_schema_{0}_with_namespace_{1}",
                new Object[] { "order.xsd", "urn:orders" }));
        assertEquals("HTTP response code 404",
            LocalizedStringRepository.get("exception.http-response-code_{0}", Integer.valueOf(404)));
        // The expected text shows 1500 without a grouping separator.
        assertEquals(" with an interval of 1500 seconds",
            LocalizedStringRepository.get("description._with_interval_{0}_{1}", 1500, "seconds"));
    }

    @Test
    void unknownKeyStandsForItself()
    {
        assertEquals("File adapter", LocalizedStringRepository.get("File adapter"));
        // An unknown key is returned unformatted, with its arguments appended in brackets, for
        // example `[42, x]`.
        assertEquals("exception.no_such_text_{0} [42, x]",
            LocalizedStringRepository.get("exception.no_such_text_{0}", 42, "x"));
        // A null key yields null rather than throwing.
        assertNull(LocalizedStringRepository.get(null));
    }

    @Test
    void otherLanguageFallsBackToEnglish()
    {
        LocalizedStringRepository.initialize("de");

        // With German selected, this key still gives the English text.
        assertEquals("Unknown type xs:foo", LocalizedStringRepository.get("exception.unknown_type_{0}", "xs:foo"));
    }

    @Test
    void everyTextIsAValidPattern() throws Exception
    {
        Properties texts = new Properties();
        try (InputStream in = LocalizedStringRepository.class.getResourceAsStream("localized_strings.properties"))
        {
            assertNotNull(in, "message bundle missing");
            texts.load(in);
        }
        for (String key : texts.stringPropertyNames())
        {
            // The `MessageFormat` constructor throws on a malformed pattern, so the loop fails at
            // the first bad text; `assertNotNull` itself can never fail, and the key only labels
            // the failure.
            assertNotNull(new MessageFormat(texts.getProperty(key)), key);
        }
    }
}
