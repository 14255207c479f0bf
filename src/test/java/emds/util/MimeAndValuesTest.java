/*
 * Tests `MimeHelper`, which reads charsets, content types and filenames from type strings and
 * message properties and infers a type when the declared one is missing or invalid. It also tests
 * `MimeTypePattern` wildcard matching and default types, `Duration` parsing, comparison and
 * limits, and `Enums` lookup by name, by list or by ordinal.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.impl.messagestore.MessagePropertiesImpl;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Content types of messages and the patterns adapters filter them with; durations and enum
 * lookups from settings.
 */
class MimeAndValuesTest
{
    @Test
    void contentTypeAndFilenameComeFromTheMessageProperties() throws Exception
    {
        assertEquals("ISO-8859-1", MimeHelper.getCharset("text/plain; charset=ISO-8859-1"));
        // A string that is not a content type yields a null charset rather than an exception.
        assertNull(MimeHelper.getCharset("not a type"));

        MessagePropertiesImpl properties = new MessagePropertiesImpl();
        // The properties are stored under the keys `ContentType` and `Content-Disposition`; the
        // filename comes from the quoted `filename` parameter with its quotes removed.
        properties.put("ContentType", "text/csv; charset=UTF-8");
        properties.put("Content-Disposition", "attachment; filename=\"orders.csv\"");
        assertEquals("text/csv; charset=UTF-8", MimeHelper.getContentType(properties));
        assertEquals("orders.csv", MimeHelper.getFilename(properties));
        assertEquals("UTF-8", MimeHelper.getCharset(properties));

        // a missing or invalid declared type falls back to the properties, then to the adapter's type
        assertEquals("text/csv; charset=ISO-8859-15",
            MimeHelper.inferContentType("application/octet-stream", "ISO-8859-15", properties, null).toString());
        // Above, the charset argument replaced the UTF-8 from the properties; here, with nothing
        // declared and empty properties, the adapter's `binary` type becomes
        // `application/octet-stream`.
        assertEquals("application/octet-stream",
            MimeHelper.inferContentType(null, null, new MessagePropertiesImpl(), "binary").toString());
        assertTrue(MimeHelper.isInvalidType("image/*"));
    }

    @Test
    void mimePatternsMatchTypesAndGiveTheirDefault() throws Exception
    {
        MimeTypePattern text = MimeTypePattern.parsePattern("text/*");
        // Matching ignores the case of the type and ignores parameters after the semicolon.
        assertTrue(text.matches("TEXT/plain; charset=UTF-8"));
        assertFalse(text.matches("application/xml"));
        assertEquals("text/plain", text.getDefaultContentType());

        MimeTypePattern anyXml = MimeTypePattern.parsePattern("*/xml");
        assertTrue(anyXml.matches("application/xml; charset=UTF-8"));
        assertFalse(anyXml.matches("application/json"));
        assertEquals("text/xml", anyXml.getDefaultContentType());

        MimeTypePattern html = MimeTypePattern.parsePattern("text/html");
        assertTrue(html.isHTMLType());
        assertTrue(html.matches("text/html;charset=UTF-8"));
        // A lone `*` matches any type, and a star may also end part of the major type, as in
        // `appl*`.
        assertTrue(MimeTypePattern.parsePattern("*").matches("x/y"));
        assertTrue(MimeTypePattern.parsePattern("appl*/*").matches("application/json"));
        // An empty pattern yields null, while `json`, which has no slash and is not `*`, is
        // rejected with `ConfigurationException`.
        assertNull(MimeTypePattern.parsePattern(""));
        assertThrows(ConfigurationException.class, () -> MimeTypePattern.parsePattern("json"));
    }

    @Test
    void durationsCompareByLengthAndEnumsAreFoundByName()
    {
        Duration minute = Duration.parse("1 MINUTE");
        // Durations compare by length, so 1 MINUTE equals 60 SECOND, while `toString` keeps the
        // unit that was parsed.
        assertEquals(new Duration(60, TimeUnit.SECOND), minute);
        assertEquals(60000L, minute.getMillis());
        assertEquals(60, minute.getValue(TimeUnit.SECOND));
        // 60000 ms is greater than 59999 ms by one millisecond.
        assertTrue(minute.compareTo(Duration.fromMillis(59999)) > 0);
        assertEquals("1 MINUTE", minute.toString());
        assertThrows(NumberFormatException.class, () -> Duration.parse("x SECOND"));
        // `Integer.MAX_VALUE` days in milliseconds exceeds the int range, so `getMillisInt` caps
        // the result at `Integer.MAX_VALUE`.
        assertEquals(Integer.MAX_VALUE, new Duration(Integer.MAX_VALUE, TimeUnit.DAY).getMillisInt());

        assertEquals(TimeUnit.HOUR, Enums.searchValueIgnoreCase("hour", TimeUnit.class, null));
        // A null name returns the given default.
        assertEquals(TimeUnit.SECOND, Enums.searchValueIgnoreCase(null, TimeUnit.class, TimeUnit.SECOND));
        // The comma-separated list ignores case and drops names without a constant, such as
        // `week`, while `*` selects every constant.
        assertEquals(Set.of(TimeUnit.DAY, TimeUnit.MINUTE), Enums.searchEnumListIgnoreCase("day,Minute,week", TimeUnit.class));
        assertEquals(EnumSet.allOf(TimeUnit.class), Enums.searchEnumListIgnoreCase("*", TimeUnit.class));
        // An ordinal outside the enum's range yields null.
        assertNull(Enums.fromOrdinal(99, TimeUnit.class));
    }
}
