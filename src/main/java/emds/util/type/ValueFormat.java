package emds.util.type;

import java.text.ParseException;

/**
 * Formats values of a type to text by a pattern and parses them back.
 */
public interface ValueFormat
{
    /**
     * Formats a value.
     *
     * @param value the value.
     * @return the text.
     */
    String format(Object value);

    /**
     * Parses a text.
     *
     * @param source the text.
     * @return the value.
     * @throws ParseException if the text does not match the pattern.
     */
    Object parse(String source) throws ParseException;
}
