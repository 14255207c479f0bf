/*
 * Calls the decimal and date format and parse functions directly and checks the values, the
 * scales, and the null results for text that does not match the pattern.
 */
package emds.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.Test;

/** The mapping's format and parse functions through DecimalFormat and XMLGregorianFormat. */
class InternalMappingFunctionsTest
{
    /**
     * An empty anonymous subclass is enough to reach the functions under test.
     */
    private final InternalMappingFunctions functions = new InternalMappingFunctions()
    {
    };

    @Test
    void formatsAndParses()
    {
        assertEquals("1,234.50", functions.formatDecimal(new BigDecimal("1234.5"), "#,##0.00"));
        // The parsed value keeps the pattern's two decimals, so it is 1234.50 and not 1234.5. Text
        // that is not a number gives null.
        assertEquals(new BigDecimal("1234.50"), functions.parseDecimal("1,234.50", "#,##0.00"));
        assertNull(functions.parseDecimal("abc", "#,##0.00"));
        assertEquals(2.5d, functions.parseDouble("2.5", "0.0"));

        XMLGregorianCalendar date = functions.parseDate("31.01.2024", "dd.MM.yyyy");
        assertEquals("2024-01-31", date.toXMLFormat());
        // A date pattern without time fields yields a calendar whose hour is undefined, so
        // toXMLFormat prints only the date. Text too short for the pattern, as in the last check,
        // gives null.
        assertEquals(DatatypeConstants.FIELD_UNDEFINED, date.getHour());
        assertEquals("31/01/2024", functions.formatDate(date, "dd/MM/yyyy"));
        XMLGregorianCalendar stamp = functions.parseDatetime("2024-01-31 13:45:10", "yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-01-31T13:45:10", stamp.toXMLFormat());
        assertEquals("13:45", functions.formatDateTime(stamp, "HH:mm"));
        assertNull(functions.parseDatetime("31.01.", "yyyy-MM-dd HH:mm:ss"));
    }
}
