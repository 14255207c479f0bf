/*
 * Checks the SimpleTypes constants: lookup by XML Schema name, subtype and assignability rules,
 * and Java class mapping. It also checks each type's cast with the exception raised on a bad
 * value, and BaseFunctions for number parsing, padding, dates and SAP formats.
 */
package emds.util.type;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.mapping.type.PrefixedName;
import emds.util.Base64Binary;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.Test;

/** The simple types by name, their hierarchy, each cast and its refusal; the base functions. */
class SimpleTypesTest
{
    @Test
    void typesByNameAndHierarchy()
    {
        // Lookup by name returns the shared constant itself, and an unknown name gives null rather
        // than an exception.
        assertSame(SimpleTypes.INT, BaseType.lookup("int"));
        assertNull(BaseType.lookup("money"));
        assertTrue(SimpleTypes.INT.isSubtype(SimpleTypes.DECIMAL));
        // STRING accepts FLOAT and BASE64BINARY values, while BOOLEAN is not a subtype of STRING.
        assertTrue(SimpleTypes.STRING.isAssignableFrom(SimpleTypes.FLOAT));
        assertTrue(!SimpleTypes.BOOLEAN.isSubtype(SimpleTypes.STRING));
        assertTrue(SimpleTypes.STRING.isAssignableFrom(SimpleTypes.BASE64BINARY));
        assertSame(SimpleTypes.DATETIME, SimpleTypes.getType(XMLGregorianCalendar.class));
        // With false, the Java class is the primitive int.
        assertSame(int.class, SimpleTypes.INT.getJavaClass2(false));
        // There are exactly 14 constants; adding a type to SimpleTypes changes this count.
        assertEquals(14, SimpleTypes.values().length);
    }

    @Test
    void castsAndRefusals()
    {
        assertEquals("7", SimpleTypes.STRING.cast(7));
        // A numeric string parses, while trailing letters give NumberFormatException.
        assertEquals(42, SimpleTypes.INT.cast("42"));
        assertThrows(NumberFormatException.class, () -> SimpleTypes.INT.cast("4x"));
        // Integer widens to Long, while Boolean is refused with ClassCastException.
        assertEquals(5L, SimpleTypes.LONG.cast(5));
        assertThrows(ClassCastException.class, () -> SimpleTypes.LONG.cast(Boolean.TRUE));
        // INTEGER holds 21 digits, beyond the range of long, and refuses a fraction.
        assertEquals(new BigInteger("123456789012345678901"), SimpleTypes.INTEGER.cast("123456789012345678901"));
        assertThrows(NumberFormatException.class, () -> SimpleTypes.INTEGER.cast("1.5"));
        // 1.5 is exact as a double, so the BigDecimal equals 1.5 with scale 1.
        assertEquals(new BigDecimal("1.5"), SimpleTypes.DECIMAL.cast(1.5));
        assertThrows(NumberFormatException.class, () -> SimpleTypes.DECIMAL.cast("x"));
        assertEquals(Boolean.TRUE, SimpleTypes.BOOLEAN.cast("1"));
        assertThrows(IllegalArgumentException.class, () -> SimpleTypes.BOOLEAN.cast("yes"));
        // A float widens to double, but FLOAT refuses a Double with ClassCastException instead of
        // narrowing it.
        assertEquals(1.5d, SimpleTypes.DOUBLE.cast(1.5f));
        assertEquals(2.5f, SimpleTypes.FLOAT.cast("2.5"));
        assertThrows(ClassCastException.class, () -> SimpleTypes.FLOAT.cast(2.5d));

        // 2024 is a leap year, so February 29 parses.
        XMLGregorianCalendar date = (XMLGregorianCalendar)SimpleTypes.DATE.cast("2024-02-29");
        assertEquals(29, date.getDay());
        assertThrows(IllegalArgumentException.class, () -> SimpleTypes.DATETIME.cast("yesterday"));
        assertEquals(2, ((Duration)SimpleTypes.DURATION.cast("P1DT2H")).getHours());
        assertThrows(IllegalArgumentException.class, () -> SimpleTypes.DURATION.cast("1 day"));
        assertArrayEquals(new byte[] { 1, 2, 3 },
            ((Base64Binary)SimpleTypes.BASE64BINARY.cast("AQID")).getContentBytes());
        assertThrows(IllegalArgumentException.class, () -> SimpleTypes.BASE64BINARY.cast("%%%"));
        // The text before the colon becomes the prefix; without a colon, the prefix is null.
        PrefixedName qname = (PrefixedName)SimpleTypes.QNAME.cast("p:local");
        assertEquals("p", qname.getPrefix());
        assertEquals("local", qname.getLocalName());
        assertNull(((PrefixedName)SimpleTypes.QNAME.cast("local")).getPrefix());
    }

    @Test
    void baseFunctions()
    {
        // toInteger skips leading spaces and stops at the first non-digit, so 12x gives 12,
        // whereas toLong on x gives null.
        assertEquals(42, BaseFunctions.toInteger("  42"));
        assertEquals(12, BaseFunctions.toInteger("12x"));
        assertNull(BaseFunctions.toLong("x"));
        assertEquals(new BigDecimal("1.50"), BaseFunctions.toDecimal(" 1.50 "));
        // a maps to x, and b, having no counterpart in the replacement, is dropped, leaving xc.
        assertEquals("xc", BaseFunctions.translateCharacters("abc", "ab", "x"));
        assertEquals("ab  ", BaseFunctions.rpadString("ab", 4, " "));
        assertEquals("00ab", BaseFunctions.lpadString("ab", 4, "0"));
        assertEquals("a", BaseFunctions.rtrim("a \t"));
        XMLGregorianCalendar date = SimpleTypes.castDATE("2024-02-28");
        // Two days after 2024-02-28 cross the leap day 29 and reach March 1.
        assertEquals("2024-03-01", BaseFunctions.addDaysToDate(date, 2).toXMLFormat());
        // The time 240000 is not rolled into the next day; the hour comes out as 23 and the second
        // as 59.
        XMLGregorianCalendar sap = BaseFunctions.parseSapDatetime("20240131", "240000");
        assertEquals(23, sap.getHour());
        assertEquals(59, sap.getSecond());
        // A SAP date made of zeros stands for no date and returns null.
        assertNull(BaseFunctions.parseSapDate("00000000"));
    }
}
