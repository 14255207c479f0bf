package emds.util.type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Factory of the {@link ValueFormat}s the mapping functions use.
 */
public class ValueFormats
{
    private ValueFormats()
    {
    }

    /**
     * Creates a number format for a {@link java.text.DecimalFormat} pattern. The pattern uses
     * '.' as decimal and ',' as grouping separator, whatever the locale of the server.
     *
     * @param pattern the pattern.
     * @param resultClass the class of the numbers parsed: BigDecimal parses exactly, Integer,
     *            Long and BigInteger parse the integer part only, others parse to Long or Double.
     * @return the format.
     * @throws IllegalArgumentException if the pattern is invalid.
     */
    public static DecimalFormat createDecimalFormat(String pattern, Class<? extends Number> resultClass)
    {
        java.text.DecimalFormat format = new java.text.DecimalFormat(pattern,
                DecimalFormatSymbols.getInstance(Locale.ROOT));
        if (resultClass == BigDecimal.class || resultClass == BigInteger.class)
        {
            format.setParseBigDecimal(true);
        }
        if (resultClass == BigInteger.class || resultClass == Integer.class || resultClass == Long.class
                || resultClass == Short.class || resultClass == Byte.class)
        {
            format.setParseIntegerOnly(true);
        }
        return new DecimalFormat(format);
    }
}
