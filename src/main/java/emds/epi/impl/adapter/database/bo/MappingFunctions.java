package emds.epi.impl.adapter.database.bo;

import emds.util.type.SimpleTypes;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Collection of mapping specific functions to be used for example to compile functions into the mapping.
 */
public class MappingFunctions {
    
    /**
     * One cached formatter per pattern, shared by all threads. The map itself is only touched
     * inside the synchronized getFormat.
     */
    private static Map<String, SimpleDateFormat> formatMap = new HashMap<String, SimpleDateFormat>();
    
    /**
     * Useful method, callers must synchronize on the returned formatter while using it
     * @param format the date format pattern
     * @return the cached formatter for the pattern
     */
    private static synchronized SimpleDateFormat getFormat(final String format) {
        final Object result = formatMap.get(format);
        if (result != null) {
            return (SimpleDateFormat) result;
        }
        final SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatMap.put(format, formatter);
        return formatter;
    }

    /**
     * Parses a date using the expected format and returns a date object.
     * @param value the value used to create the date
     * @param format the format used to store the data in the database
     */
    public static final Date parseDate(String value, final String format) throws ParseException {
        if (value == null ) {
            return null;
        }
        final SimpleDateFormat formatter = getFormat(format); 
        final long sec;
        // The shared formatter is stateful, so each parse holds its lock. Two patterns never block
        // each other.
        synchronized (formatter) {
            sec = formatter.parse(value).getTime();
        }
        // The millisecond value from the parse becomes a java.sql.Date.
        return new Date(sec);
    }
    
    /**
     * Parses like parseDate, but first cuts the value to the pattern's length, so trailing text is
     * dropped. With the pattern yyyy-MM-dd only the first 10 characters are parsed.
     */
    public static final Timestamp parseTimestamp(String value, final String format) throws ParseException {
        if (value == null ) {
            return null;
        }
        final int flen = format.length();
        if (value.length() > flen) {
            value = value.substring(0, flen);
        }
        final SimpleDateFormat formatter = getFormat(format); 
        final long sec;
        synchronized (formatter) {
            sec = formatter.parse(value).getTime();
        }
        return new Timestamp(sec);
    }    

    /**
     * Converts a xml timestamp to a java sql timestamp.
     * @param value the xml datetime string
     * @return the timestamp, or null for a null value
     * @throws ParseException
     */
    public static final Timestamp parseXMLTimestamp(String value) throws ParseException {
        if (value == null) {
            return null;
        }
        /*
        The timestamp is created out of the milliseconds, so any finer
        fraction of the xml value is lost.
        */
        final XMLGregorianCalendar cal = SimpleTypes.castDatetime(value);
        return new Timestamp(cal.toGregorianCalendar().getTimeInMillis());
    }
    
    /**
     * Method parses a string to a number, the european format is supported where
     * a comma separates a fraction. Grouping separators are not supported.
     * @param value the string to parse
     * @return the parsed number
     * @throws ParseException
     */
    public static final Number parseNumber(String value) throws ParseException {
        // The comma becomes the decimal point, so "1,5" parses as 1.5, while "1.000,5" fails
        // because both separators are now points. Bad input throws NumberFormatException from
        // BigDecimal, not ParseException.
        value = value.replace(',', '.');
        value = value.trim();
        return new BigDecimal(value);
    }
    
    /**
     * Formats a integer by a given pattern.
     * @param value the value to format
     * @param format the decimal format pattern
     * @return the formatted value
     */
    public static final String formatInteger(final int value, final String format) {
        // A new DecimalFormat is built per call, so no formatter is shared between threads.
        final DecimalFormat form = new DecimalFormat(format);
        return form.format(value);
    }
    
    /**
     * Appends first, then each non-null extra value through toString. A null first appears as the
     * text "null".
     */
    public static final String concatStrings(final String first, final Object ... others) {
        final StringBuilder sb = new StringBuilder(200);
        sb.append(first);
        for (Object next : others) {
            if (next == null) {
                continue;
            }
            sb.append(next);
        }
        return sb.toString();
    }
    
    
    /**
     * Mimic sql rtrim, trim the right of the String.
     * @param arg the string to trim
     * @return the trimmed string, or null for a null argument
     */
    public static final String rtrim(final String arg) {
        if (arg == null) {
            return null;
        }
        final int len = arg.length();
        int pos = len - 1;
        // Every char up to ' ' counts as blank, as in String.trim. An all-blank string becomes
        // empty.
        while (pos >= 0 && arg.charAt(pos) <= ' ') {
            pos--;
        }
        final int newlen = pos + 1;
        // Return the original string, if nothing is trimmed
        return (newlen < len ? arg.substring(0, newlen) : arg);
    }
    
    /**
     * Returns at most length leading characters. A negative length or a null value throws.
     */
    public static final String left(final String value, final int length) {
        return (length >= value.length() ? value : value.substring(0, length));
    }
}
