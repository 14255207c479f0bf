package emds.util.type;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Formats and parses XML date, dateTime and time values ({@link XMLGregorianCalendar}) by a
 * {@link SimpleDateFormat} pattern; also converts {@link Date}s to such values.
 * Values without a time zone are taken as local time; a parsed value gets a time zone only
 * when the pattern has a zone field.
 */
public class XMLGregorianFormat implements ValueFormat
{
    private final String pattern;
    private final SimpleType valueType;
    private final boolean patternHasZone;
    private final boolean patternHasMillis;

    /**
     * Creates a format.
     *
     * @param pattern the {@link SimpleDateFormat} pattern.
     * @param valueType {@link SimpleTypes#DATE}, {@link SimpleTypes#DATETIME} or {@link SimpleTypes#TIME}:
     *            the fields the parsed values get.
     * @throws IllegalArgumentException if the pattern is invalid.
     */
    public XMLGregorianFormat(String pattern, SimpleType valueType)
    {
        this.pattern = pattern;
        this.valueType = valueType == null ? SimpleTypes.DATETIME : valueType;
        // validates the pattern
        new SimpleDateFormat(pattern);
        String letters = patternLetters(pattern);
        this.patternHasZone = letters.indexOf('z') >= 0 || letters.indexOf('Z') >= 0 || letters.indexOf('X') >= 0;
        this.patternHasMillis = letters.indexOf('S') >= 0;
    }

    /** Returns the pattern letters outside quoted text. */
    private static String patternLetters(String pattern)
    {
        StringBuilder letters = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (c == '\'')
            {
                quoted = !quoted;
            }
            else if (!quoted && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')))
            {
                letters.append(c);
            }
        }
        return letters.toString();
    }

    /**
     * Formats a calendar value by the pattern.
     *
     * @param calendar the value.
     * @return the text, or null if calendar is null.
     */
    public String format(XMLGregorianCalendar calendar)
    {
        if (calendar == null)
        {
            return null;
        }
        GregorianCalendar gc = calendar.toGregorianCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(gc.getTimeZone());
        return dateFormat.format(gc.getTime());
    }

    /**
     * Formats an {@link XMLGregorianCalendar}, a {@link Date} or a {@link Calendar}.
     */
    @Override
    public String format(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof XMLGregorianCalendar)
        {
            return format((XMLGregorianCalendar) value);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        if (value instanceof Calendar)
        {
            dateFormat.setTimeZone(((Calendar) value).getTimeZone());
            return dateFormat.format(((Calendar) value).getTime());
        }
        return dateFormat.format(value);
    }

    /**
     * Parses a text by the pattern (text after the pattern's fields is ignored, as with
     * {@link SimpleDateFormat#parse(String)}; field values out of range are errors).
     *
     * @param source the text.
     * @return the value with the fields of the value type, or null if source is null.
     * @throws ParseException if the text does not match the pattern.
     */
    @Override
    public XMLGregorianCalendar parse(String source) throws ParseException
    {
        if (source == null)
        {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = dateFormat.parse(source, position);
        if (date == null)
        {
            throw new ParseException("'" + source + "' does not match the pattern '" + pattern + "'",
                    position.getErrorIndex());
        }
        Calendar cal;
        if (patternHasZone)
        {
            // the format's calendar keeps the fields in the zone given in the text
            cal = (Calendar) dateFormat.getCalendar().clone();
        }
        else
        {
            cal = new GregorianCalendar();
            cal.setTime(date);
        }
        int timezone = patternHasZone ? zoneOffsetMinutes(cal) : DatatypeConstants.FIELD_UNDEFINED;
        int millis = patternHasMillis ? cal.get(Calendar.MILLISECOND) : DatatypeConstants.FIELD_UNDEFINED;
        return create(cal, valueType, millis, timezone);
    }

    private static int zoneOffsetMinutes(Calendar cal)
    {
        return (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);
    }

    private static XMLGregorianCalendar create(Calendar cal, SimpleType type, int millis, int timezone)
    {
        XMLGregorianCalendar result = SimpleTypes.getFactory().newXMLGregorianCalendar();
        if (type != SimpleTypes.TIME)
        {
            int year = cal.get(Calendar.YEAR);
            result.setYear(cal.get(Calendar.ERA) == GregorianCalendar.BC ? 1 - year : year);
            result.setMonth(cal.get(Calendar.MONTH) + 1);
            result.setDay(cal.get(Calendar.DAY_OF_MONTH));
        }
        if (type != SimpleTypes.DATE)
        {
            result.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            result.setMillisecond(millis);
        }
        result.setTimezone(timezone);
        return result;
    }

    /**
     * Converts a Date to an XML date value (local date, no time zone).
     *
     * @param date the date, may be null.
     * @return the value, or null if date is null.
     */
    public static XMLGregorianCalendar convertDate(Date date)
    {
        if (date == null)
        {
            return null;
        }
        return create(toCalendar(date), SimpleTypes.DATE, DatatypeConstants.FIELD_UNDEFINED,
                DatatypeConstants.FIELD_UNDEFINED);
    }

    /**
     * Converts a Date to an XML dateTime value (local time, no time zone).
     *
     * @param date the date, may be null.
     * @param setMilliseconds true to fill in the milliseconds.
     * @return the value, or null if date is null.
     */
    public static XMLGregorianCalendar convertDatetime(Date date, boolean setMilliseconds)
    {
        if (date == null)
        {
            return null;
        }
        Calendar cal = toCalendar(date);
        int millis = setMilliseconds ? cal.get(Calendar.MILLISECOND) : DatatypeConstants.FIELD_UNDEFINED;
        return create(cal, SimpleTypes.DATETIME, millis, DatatypeConstants.FIELD_UNDEFINED);
    }

    /**
     * Converts a Date to an XML time value (local time, no time zone).
     *
     * @param date the date, may be null.
     * @return the value, or null if date is null.
     */
    public static XMLGregorianCalendar convertTime(Date date)
    {
        if (date == null)
        {
            return null;
        }
        return create(toCalendar(date), SimpleTypes.TIME, DatatypeConstants.FIELD_UNDEFINED,
                DatatypeConstants.FIELD_UNDEFINED);
    }

    private static Calendar toCalendar(Date date)
    {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.setTime(date);
        return cal;
    }
}
