package emds.epi.decl.util;

import emds.util.Enums;
import emds.util.TimeUnit;

/**
 * The value types of environment settings and the check of a value against its type.
 * <table border="1">
 * <tr><td>STRING, ENCRYPTED, FIXED</td><td>any text</td></tr>
 * <tr><td>INT</td><td>integer</td></tr>
 * <tr><td>LONG</td><td>long integer</td></tr>
 * <tr><td>BOOLEAN</td><td>true or false</td></tr>
 * <tr><td>TIME</td><td>time of day, hh:mm</td></tr>
 * <tr><td>PERIOD</td><td>period, n or n,UNIT (MILLISECOND, SECOND, MINUTE, HOUR, DAY)</td></tr>
 * </table>
 */
public class EnvironmentSettingsType
{
    public static final String STRING = "STRING";
    public static final String ENCRYPTED = "ENCRYPTED";
    public static final String FIXED = "FIXED";
    public static final String INT = "INT";
    public static final String LONG = "LONG";
    public static final String BOOLEAN = "BOOLEAN";
    public static final String TIME = "TIME";
    public static final String PERIOD = "PERIOD";

    private EnvironmentSettingsType()
    {
    }

    /**
     * Checks a value against a type. A setting without type or of an unknown type takes any value.
     * 
     * @param type the type name (case is ignored)
     * @param value the value
     * @return <code>true</code> if the value is valid for the type
     */
    public static boolean isValidValue(String type, String value)
    {
        if (type == null || type.length() == 0)
        {
            return true;
        }
        String upperType = type.toUpperCase();
        if (upperType.equals(STRING) || upperType.equals(ENCRYPTED) || upperType.equals(FIXED))
        {
            return true;
        }
        if (value == null)
        {
            return false;
        }
        String trimmed = value.trim();
        try
        {
            if (upperType.equals(INT))
            {
                Integer.parseInt(trimmed);
                return true;
            }
            if (upperType.equals(LONG))
            {
                Long.parseLong(trimmed);
                return true;
            }
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        if (upperType.equals(BOOLEAN))
        {
            return trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false");
        }
        if (upperType.equals(TIME))
        {
            return isValidTime(trimmed);
        }
        if (upperType.equals(PERIOD))
        {
            return isValidPeriod(trimmed);
        }
        return true;
    }

    private static boolean isValidTime(String value)
    {
        String[] parts = value.split(":");
        if (parts.length != 2)
        {
            return false;
        }
        try
        {
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            return hour >= 0 && hour < 24 && minute >= 0 && minute < 60;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    private static boolean isValidPeriod(String value)
    {
        String amount = value;
        int commaIdx = value.indexOf(',');
        if (commaIdx >= 0)
        {
            amount = value.substring(0, commaIdx).trim();
            String unit = value.substring(commaIdx + 1).trim();
            if (Enums.searchValueIgnoreCase(unit, TimeUnit.class, null) == null)
            {
                return false;
            }
        }
        try
        {
            return Integer.parseInt(amount) > 0;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
