package emds.epi.impl.adapter.database.bo;

import emds.util.LogHelper;

import java.sql.Types;

import javax.xml.datatype.Duration;

/**
 * As unit a DurationToInt uses the duration unit years, months, days, hours,
 * minutes and seconds. The number generated will be precalculated as integer
 * value and stored as integer. By default the time will be stored as seconds.
 */
public class DurationToInt implements TypeConverter {

    /**
     * The unit is compared with equals against the exact lowercase names. Any other value makes
     * toNumber return 0.
     */
    private final String unit;
    
    /**
     * Constructs a conversion to int using the second as basic unit.
     * @see DurationToInt#DurationToInt(String)
     */
    public DurationToInt() {
        this("second");
    }
    
    /**
     * Results of the conversion are translated based on the following unit
     * levels, year, month, day, hour, minute and second. 
     *  
     * @param unitArg the unit of the number
     */
    public DurationToInt(final String unitArg) {
        this.unit = unitArg;
    }
    
    /**
     * Creates a number from the given duration.
     * @param value the duration to be converted
     * @return the number for the duration
     */
    public int toNumber(final Duration value) {
        try {
            final int year = value.getYears(); 
            final int month = value.getMonths(); 
            if (unit.equals("year")) {
                // Only whole years are counted, so 1 year and 18 months gives 1 + 1 = 2.
                return year + month / 12;
            } else if (unit.equals("month")) {
                return 12 * year + month;
            }
            final int day = value.getDays();
            final int hour = value.getHours();
            final int minute = value.getMinutes();
            final int sec = value.getSeconds();
            
            if (unit.equals("day")) {
                // A month counts as 365/12 days and smaller fields are truncated. For example, 1
                // month and 40 hours gives 30 + 1 = 31 days.
                return (12 * year + month) * 365 / 12 + day + hour / 24 + minute / (24 * 60) + sec / (24 * 3600);
            } else if (unit.equals("hour")) {
                return (12 * year + month) * (365 * 24 / 12) + 24 * day + hour + minute / 60 + sec / 3600;
            } else if (unit.equals("minute")) {
                return (12 * year + month) * (365 * 24 * 60 / 12) + 24 * 60 * day + 60 * hour + minute + sec / 60;
            } else if (unit.equals("second")) {
                // One month is 2628000 seconds and one year is 31536000. The result is an int, so
                // durations beyond about 68 years wrap around.
                return (12 * year + month) * (365 * 24 * 3600 / 12) + 24 * 3600 * day + 3600 * hour + 60 * minute + sec;
            }
        } catch (final RuntimeException e) {
            // Runtime failures are logged, not thrown, and the caller gets 0, the same as for an
            // unknown unit.
            LogHelper.logError("Failed to create number from duration", e);
        }
        return 0;
    }

    @Override
    public Integer convert(final Object value) {
        if (value instanceof Duration) {
            return toNumber((Duration) value);
        }

        // Non-Duration values, including null, map to null rather than 0.
        return null;            
    }

    @Override
    public int getSQLType() {
        return Types.INTEGER;
    }

}
