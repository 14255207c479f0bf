/*
 * Static formatting and parsing helpers for decimal numbers and XML calendar values, extending
 * BaseFunctions. Each call builds a new format object from the pattern, with nothing cached
 * between calls. Every parse and format method returns null for null input, and every parse method
 * also returns null when the format throws ParseException. main exercises these and several
 * inherited helpers and prints the results.
 */
package emds.mapping;

import emds.util.type.BaseFunctions;
import emds.util.type.DecimalFormat;
import emds.util.type.SimpleTypes;
import emds.util.type.ValueFormats;
import emds.util.type.XMLGregorianFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Generic functions, that access evaluated xpath-values
 */
@Deprecated
abstract public class InternalFunctions extends BaseFunctions {

    public static final String formatDecimal(BigDecimal value, String format) {
        if (value == null) {
            return null;
        }
        // A fresh DecimalFormat is created on each call from the pattern.
        DecimalFormat form = ValueFormats.createDecimalFormat(format, BigDecimal.class);
        return form.format(value);
    }

    public static final String formatDate(XMLGregorianCalendar cal, String format) {
        if (cal == null) {
            return null;
        }
        // The DATE type is passed to the formatter, while formatDateTime passes DATETIME; that
        // type is the only difference between the two methods.
        XMLGregorianFormat formatter = new XMLGregorianFormat(format, SimpleTypes.DATE);
        return formatter.format(cal);
    }

    public static final String formatDateTime(XMLGregorianCalendar cal, String format) {
        if (cal == null) {
            return null;
        }
        XMLGregorianFormat formatter = new XMLGregorianFormat(format, SimpleTypes.DATETIME);
        return formatter.format(cal);
    }

    /*
     * Parsing works only if input has correct target format!
     */
    public static final BigDecimal parseDecimal(String str, String pattern) {
        // The input is trimmed first, and an input that is empty after trimming yields zero rather
        // than null; for example " 3.14" is parsed as "3.14". The cast relies on the format
        // created for BigDecimal.class returning BigDecimal values.
        if (str == null) {
            return null;
        }
        try {
            str = str.trim();
            if (str.length() == 0) {
                return new BigDecimal(0);
            }
            DecimalFormat decFormat = ValueFormats.createDecimalFormat(pattern, BigDecimal.class);
            return (BigDecimal) decFormat.parse(str);
        } catch (ParseException pe) {
            return null;//Fehler wird ignoriert
        }
    }

    /*
     * Parsing works only if input has correct target format!
     */
    public static final Double parseDouble(String str, String pattern) {
        // Unlike parseDecimal, the string is neither trimmed nor checked for emptiness before
        // parsing; the parsed Number is converted to a Double.
        if (str == null) {
            return null;
        }
        try {
            DecimalFormat decFormat = ValueFormats.createDecimalFormat(pattern, Double.class);
            Number value = decFormat.parse(str);
// in double-format
            return new Double(value.doubleValue());
        } catch (ParseException pe) {
            return null;//Fehler wird ignoriert
        }
    }

    /**
     * The three calendar parsers differ only in the value type given to XMLGregorianFormat:
     * DATETIME, DATE or TIME.
     */
    public static final XMLGregorianCalendar parseDatetime(String value, String pattern) {
        if (value == null) {
            return null;
        }
        XMLGregorianFormat format = new XMLGregorianFormat(pattern, SimpleTypes.DATETIME);
        try {
            return format.parse(value);
        } catch (ParseException pe) {
            return null;
        }
    }

    public static final XMLGregorianCalendar parseDate(String value, String pattern) {
        if (value == null) {
            return null;
        }
        XMLGregorianFormat format = new XMLGregorianFormat(pattern, SimpleTypes.DATE);
        try {
            return format.parse(value);
        } catch (ParseException pe) {
            return null;
        }
    }

    public static final XMLGregorianCalendar parseTime(String value, String pattern) {
        if (value == null) {
            return null;
        }
        XMLGregorianFormat format = new XMLGregorianFormat(pattern, SimpleTypes.TIME);
        try {
            return format.parse(value);
        } catch (ParseException pe) {
            return null;
        }
    }

    public static final void main(String[] args) {
        // Sets the inherited docnumCnt counter to 9999 before four newDocnum calls; each result's
        // length is only stored in len.
        docnumCnt.set(9999);
        String txt = newDocnum();
        int len = txt.length();
        txt = newDocnum();
        len = txt.length();
        txt = newDocnum();
        len = txt.length();
        txt = newDocnum();
        len = txt.length();
        // The leading space is removed by the trim in parseDecimal before the pattern is applied.
        BigDecimal decimal = parseDecimal(" 3.14", "####0.00#");
        txt = formatDecimal(decimal, "#000.000,00");
        System.out.println(txt);
        decimal = parseDecimal("5000", "####0.00#");
        txt = formatDecimal(decimal, "###,000.00");
        System.out.println(txt);
        // These lines exercise the inherited conversions on inputs with leading spaces and zeros.
        decimal = toDecimal(" 3.14");
        System.out.println(decimal);
        Long longval = toLong(" 001234567890");
        System.out.println(longval);
        BigInteger bigint = toBigInteger(" 0012345678901234567890");
        System.out.println(bigint);
        System.out.println(toInteger("001"));
        XMLGregorianCalendar cal = SimpleTypes.castDatetime("2010-11-10T15:06:08.5");
        System.out.println(cal);
        cal = getDate(cal);
        System.out.println(cal);
        // The day-month-year and compact fourteen-digit timestamp patterns show parsing with
        // explicit SimpleDateFormat-style patterns.
        cal = parseDate("10.06.1963", "dd.MM.yyyy");
        System.out.println(cal);
        cal = parseDatetime("20101215141042", "yyyyMMddHHmmss");
        System.out.println(cal);
        cal = getTime(cal);
        System.out.println(cal);
        Number value = parseDecimal(" 067.89", "###0.###");
        System.out.println(value);
        cal = getCurrentDate();
        // Adds 23 days to today's date and formats the result with a two-digit year.
        XMLGregorianCalendar cal2 = addDaysToDate(cal, 23);
        txt = formatDate(cal2, "yy/MM/dd");
        System.out.println(txt);
        cal = getCurrentDateTime();
        txt = formatDate(cal, "dd.MM.yyyy hh:mm:ss");
        System.out.println(txt);
        // The padding cases cover input shorter than, equal to and longer than the length 4, plus
        // null input, and the last left-pad case also passes a null pad string.
        System.out.println(rpadString("AA", 4, "x"));
        System.out.println(rpadString("AAaa", 4, "x"));
        System.out.println(rpadString("AAaaa", 4, "x"));
        System.out.println(rpadString(null, 4, "x"));
        System.out.println(lpadString("AA", 4, "x"));
        System.out.println(lpadString("aaAA", 4, "x"));
        System.out.println(lpadString("aaaAA", 4, "x"));
        System.out.println(lpadString(null, 4, null));
        System.out.println(translateCharacters("-abc-", "abc-", "AAA"));
    }
}//InternalFunctions
