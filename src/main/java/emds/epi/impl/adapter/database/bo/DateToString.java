package emds.epi.impl.adapter.database.bo;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Converts a date object to a String to be used to stored sql
 * timestamp compatible.
 */
public class DateToString implements TypeConverter {

    /**
     * SimpleDateFormat holds mutable state, so calls on one converter instance must not overlap
     * across threads.
     */
    private final SimpleDateFormat usuDateFormat;
    
    /**
     * Constructs a DateToString using th default format to store timestamps in db2.
     */
    public DateToString() {
        // The fraction is the literal text 000000, so the time 09:05:07 is written as
        // "...-09.05.07.000000".
        this("yyyy-MM-dd-HH.mm.ss.000000");
    }

    /**
     *  Constructs a DateToString using a distinct date/time format. The result should be
     *  a valid timestamp in case of saving as char / varchar or numeric value.
     *  
     * @param format fdr the format
     * @see SimpleDateFormat
     */
    public DateToString(final String format) {
        this.usuDateFormat = new SimpleDateFormat(format);
    }

    /**
     * Converts the utility date. to string, based on the current format.
     *  
     * @param date the date to convert
     * @return the string representation of the date
     */
    public String dateToString(final Date date) {
        return this.usuDateFormat.format(date);
    }

    /**
     * Converts the XML to the time string. All integers set to the minimal value will be
     * treated as 0.
     * 
     * @param calendar the date to convert
     * @return teh string-mapping
     * @see java.lang.Integer#MIN_VALUE
     */
    public String xmlCalendarToString(final XMLGregorianCalendar calendar) {
        final int year = calendar.getYear();
        final int month = calendar.getMonth();
        final int day = calendar.getDay();
        
        final int hour = calendar.getHour();
        final int minute = calendar.getMinute();
        final int second = calendar.getSecond();
        // Undefined fields of an XML calendar read as Integer.MIN_VALUE and are printed as 0, so a
        // date-only value ends in "-00.00.00.000000". Fractional seconds are never written.
        return String.format("%04d-%02d-%02d-%02d.%02d.%02d.000000",
                getInt(year), getInt(month), getInt(day),
                getInt(hour), getInt(minute), getInt(second)
        );
    }

    /**
     * Gets the int handles integers set to minimum value by 0.
     * @param value the value to check
     * @return the value
     * @see java.lang.Integer#MIN_VALUE
     */
    private static int getInt(final int value) {
        return value == Integer.MIN_VALUE ? 0 : value;
    }
    
    @Override
    public String convert(final Object later) {
        if (later instanceof Date) {
            return dateToString((Date) later);
        } else if (later instanceof XMLGregorianCalendar) {
            return xmlCalendarToString((XMLGregorianCalendar) later);
        }
        // Any other type falls back to toString. A null value throws here.
        return later.toString();
    }

    @Override
    public int getSQLType() {
        return Types.VARCHAR;
    }

}
