/*
 * Instance-level counterparts of the static format and parse helpers. They cache format objects
 * per instance in two HashMaps so that a pattern is compiled once and then reused.
 * getXmlDateTimeFormat and getDecimalFormat are the only paths into the caches and are also open
 * to subclasses. The maps are plain HashMaps with no locking. Null input and ParseException give
 * null, as in the static helpers.
 */
package emds.mapping;

import emds.util.type.BaseFunctions;
import emds.util.type.DecimalFormat;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.type.ValueFormats;
import emds.util.type.XMLGregorianFormat;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Generic functions, that access evaluated xpath-values
 */
abstract public class InternalMappingFunctions extends BaseFunctions {

    /**
     * Keyed by the result class's simple name followed by the pattern, for example "BigDecimal"
     * plus "#0.00" gives "BigDecimal#0.00", so the same pattern is cached separately for
     * BigDecimal and Double.
     */
    private HashMap<String, DecimalFormat> decimalFormats = new HashMap<String, DecimalFormat>();
    /**
     * Keyed by the value type's name followed by the pattern, so one pattern yields separate
     * formats for DATE, DATETIME and TIME.
     */
    private HashMap<String, XMLGregorianFormat> xmlGregorianFormats = new HashMap<String, XMLGregorianFormat>();

    protected XMLGregorianFormat getXmlDateTimeFormat(String pattern, SimpleType valueType) {
        String key = valueType.getTypename() + pattern;
        XMLGregorianFormat format = xmlGregorianFormats.get(key);
        // On the first request for a key the format is built and stored; later requests return the
        // same instance.
        if (format == null) {
            format = new XMLGregorianFormat(pattern, valueType);
            xmlGregorianFormats.put(key, format);
        }
        return format;
    }

    protected DecimalFormat getDecimalFormat(String pattern, Class<? extends Number> resultClass) {
        String key = resultClass.getSimpleName() + pattern;
        DecimalFormat format = decimalFormats.get(key);
        if (format == null) {
            format = ValueFormats.createDecimalFormat(pattern, resultClass);
            decimalFormats.put(key, format);
        }
        return format;
    }

    public final String formatDecimal(BigDecimal value, String format) {
        if (value == null) {
            return null;
        }
        // Uses the cached BigDecimal format for this pattern instead of creating a new one per
        // call.
        DecimalFormat form = getDecimalFormat(format, BigDecimal.class);
        return form.format(value);
    }

    public final String formatDate(XMLGregorianCalendar cal, String format) {
        if (cal == null) {
            return null;
        }
        XMLGregorianFormat formatter = getXmlDateTimeFormat(format, SimpleTypes.DATE);
        return formatter.format(cal);
    }

    public final String formatDateTime(XMLGregorianCalendar cal, String format) {
        if (cal == null) {
            return null;
        }
        XMLGregorianFormat formatter = getXmlDateTimeFormat(format, SimpleTypes.DATETIME);
        return formatter.format(cal);
    }

    /*
     * Parsing works only if input has correct target format!
     */
    public final BigDecimal parseDecimal(String str, String pattern) {
        // An input that is empty after trimming yields zero instead of null; other input is
        // trimmed before parsing with the cached format.
        if (str == null) {
            return null;
        }
        try {
            str = str.trim();
            if (str.length() == 0) {
                return new BigDecimal(0);
            }
            DecimalFormat decFormat = getDecimalFormat(pattern, BigDecimal.class);
            return (BigDecimal) decFormat.parse(str);
        } catch (ParseException pe) {
            return null;//Fehler wird ignoriert
        }
    }

    /*
     * Parsing works only if input has correct target format!
     */
    public final Double parseDouble(String str, String pattern) {
        // The input is passed untrimmed, with no special handling of empty strings, to the cached
        // Double format.
        if (str == null) {
            return null;
        }
        try {
            DecimalFormat decFormat = getDecimalFormat(pattern, Double.class);
            Number value = decFormat.parse(str);
// in Double-format
            return new Double(value.doubleValue());
        } catch (ParseException pe) {
            return null;//Fehler wird ignoriert
        }
    }

    public final XMLGregorianCalendar parseDatetime(String value, String pattern) {
        if (value == null) {
            return null;
        }
        // The parse methods share the cache with the format methods, so formatting and parsing
        // with the same pattern and type reuse one object.
        XMLGregorianFormat format = getXmlDateTimeFormat(pattern, SimpleTypes.DATETIME);
        try {
            return format.parse(value);
        } catch (ParseException pe) {
            return null;
        }
    }

    public final XMLGregorianCalendar parseDate(String value, String pattern) {
        if (value == null) {
            return null;
        }
        XMLGregorianFormat format = getXmlDateTimeFormat(pattern, SimpleTypes.DATE);
        try {
            return format.parse(value);
        } catch (ParseException pe) {
            return null;
        }
    }

    public final XMLGregorianCalendar parseTime(String value, String pattern) {
        if (value == null) {
            return null;
        }
        XMLGregorianFormat format = getXmlDateTimeFormat(pattern, SimpleTypes.TIME);
        try {
            return format.parse(value);
        } catch (ParseException pe) {
            return null;
        }
    }

    /**
     * Appends str to sb as exactly len characters, cutting longer text or padding shorter text
     * with trailing spaces. For example "AB" with len 4 appends "AB  " and "ABCDE" appends "ABCD",
     * while null or "" appends len spaces.
     */
    protected static final void appendRightPadded(StringBuilder sb, String str, int len) {
        int strlen = 0;
        if (str != null) {
            strlen = str.length();
            if (strlen > 0) {
                // The cut branch returns at once because a truncated value already fills the
                // width.
                if (strlen > len) {//cut
                    sb.append(str, 0, len);
                    return;
                } else {//full append
                    sb.append(str);
                }//else
            }//if
        }//if
        // Padding continues from the appended length, so for null or empty input strlen stays 0
        // and all len positions become spaces.
        for (; strlen < len; strlen++) {
            sb.append(' ');
        }//for
    }//appendRightPadded
}//InternalMappingFunctions
