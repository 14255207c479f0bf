/*
 * Formats the hour, minute and second of an XMLGregorianCalendar with a String.format pattern and
 * binds the result as VARCHAR.
 */
package emds.epi.impl.adapter.database.bo;

import java.sql.Types;

import javax.xml.datatype.XMLGregorianCalendar;

public class TimeToString implements TypeConverter {
    
    private final String timeFormat;
    
    public TimeToString(final String timeFormatArg) {
        timeFormat = timeFormatArg;
    }

    public TimeToString() {
        // With the default pattern, 9:05:07 yields "09.05.07"; a custom pattern receives hour,
        // minute and second in that order.
        this("%02d.%02d.%02d");
    }

    @Override
    public String convert(final Object value) {
        final XMLGregorianCalendar calendar = (XMLGregorianCalendar) value;
        final int hour = calendar.getHour();
        final int minute = calendar.getMinute();
        final int second = calendar.getSecond();        
        return String.format(timeFormat, hour, minute, second);
    }

    @Override
    public int getSQLType() {
        return Types.VARCHAR;
    }


}
