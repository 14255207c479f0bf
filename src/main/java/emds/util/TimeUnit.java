package emds.util;

/**
 * The time units of durations, delays and timer intervals (settings give them by name, as in "10,SECOND").
 */
public enum TimeUnit
{
    MILLISECOND(1L),
    SECOND(1000L),
    MINUTE(60L * 1000L),
    HOUR(60L * 60L * 1000L),
    DAY(24L * 60L * 60L * 1000L);

    /** the plural display names of the units, indexed by ordinal */
    public static final String[] unitNames = { "milliseconds", "seconds", "minutes", "hours", "days" };

    /** the length of one unit in milliseconds */
    private final long millis;

    private TimeUnit(long millis)
    {
        this.millis = millis;
    }

    /**
     * Converts a value of this unit to milliseconds.
     *
     * @param value the value in this unit
     * @return the value in milliseconds
     */
    public long toMillis(int value)
    {
        return value * millis;
    }

    /**
     * Converts a value of another unit to this unit; a conversion to a larger unit truncates.
     *
     * @param value the value in the source unit
     * @param sourceUnit the unit of the value
     * @return the value in this unit
     */
    public long convert(int value, TimeUnit sourceUnit)
    {
        return sourceUnit.toMillis(value) / millis;
    }
}
