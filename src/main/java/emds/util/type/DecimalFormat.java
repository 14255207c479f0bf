package emds.util.type;

import java.text.ParseException;

/**
 * Format object replacement for DecimalFormat
 *
 */
public class DecimalFormat implements ValueFormat
{
  private java.text.DecimalFormat decimalFormat;

  /**
   * Creates a format object replacement for DecimalFormat with the given implementation.
   *
   * @param format
   */
  DecimalFormat(java.text.DecimalFormat format)
  {
    // The wrapped format is kept by reference, so pattern or symbol changes made on it elsewhere
    // also affect this wrapper.
    this.decimalFormat = format;
  }

  /*
   * (non-Javadoc)
   *
   * @see emds.util.type.ValueFormat#format(java.lang.Object)
   */
  @Override
  public String format(Object obj)
  {
    // java.text.DecimalFormat throws IllegalArgumentException when the object is not a Number.
    return this.decimalFormat.format(obj);
  }

  /**
   * Convenience method for {@link #format(Object)}.
   *
   * @param number the number to format
   * @return the formatted number
   */
  public String formatNumber(Number number)
  {
    return this.decimalFormat.format(number);
  }

  /*
   * (non-Javadoc)
   *
   * @see emds.util.type.ValueFormat#parse(java.lang.String)
   */
  @Override
  public Number parse(String source) throws ParseException
  {
    // By default the result is a Long for integral text that fits, otherwise a Double, and leading
    // text that cannot be parsed raises ParseException.
    return this.decimalFormat.parse(source);
  }
}
