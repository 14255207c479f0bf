package emds.util.type;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.SourcePos;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/** This class contains implementations for the MapIX base functions which can
 *  be used within Expressions and in the Processmodel.
 *  Only function which are not part of standard Java classes should 
 *  be placed here.
 */
public abstract class BaseFunctions
{
  /**
   * null stays null.
   */
  public static final String trim(String val)
  { if (val == null) return null; return val.trim(); }
 
 
  /** Remove trailing whitespace. */
  public static final String rtrim(String arg)
  {
    // Every char up to and including space counts as whitespace, control chars too: "ab \t" gives
    // "ab". The same instance is returned when nothing is cut.
    if (arg == null)
      return null;
    int len = arg.length();
    int pos = len -1;
    while(pos >= 0 && arg.charAt(pos) <= ' ')
      pos--;
    final int newlen = pos + 1;
    return newlen < len ? arg.substring(0, newlen) : arg;
  }


  /**
   * Replaces each character of the string found in fromChars by the character
   * at the same position in toChars; characters without a counterpart in
   * toChars are removed.
   * @param string input text.
   * @param fromChars list of chars to be replaced.
   * @param toChars list of chars replacing the matched chars.
   * @return output text. */
  public static final String translateCharacters(String string, String fromChars, String toChars)
  {
    // A char listed twice in fromChars uses its first position. Example: ("abc", "ab", "x") gives
    // "xc": 'a' becomes 'x', and 'b' has no counterpart and is dropped.
    if (string == null)
      return null;
    if (fromChars == null || fromChars.length() == 0)
      return string;
    // A null toChars removes every matched character.
    if (toChars == null)
      toChars = "";
    int toLength = toChars.length();

    int strLength = string.length();
    StringBuilder result = new StringBuilder(strLength);

    for (int idx = 0 ; idx < strLength ; idx++)
    {
      char c = string.charAt(idx);
      int fromIdx = fromChars.indexOf(c);
      if (fromIdx >= 0)
      {
        if (fromIdx >= toLength)  // character removed!
          continue;
        c = toChars.charAt(fromIdx);
      }
      result.append(c);
    }
    return result.toString();
  }


  /** Replace all occurencies of a subject with a replacement. */
  public static final String replace(String str, String subject, String replacement)
  {
    if (str == null)
      return null;
    // A null subject leaves str unchanged. A null replacement deletes every occurrence.
    if (subject == null)
      return str;
    if (replacement == null)
      replacement = "";

    return str.replace(subject, replacement);
  }


  public static final String formatInteger(int value, String format)
  {
    // A null or invalid pattern throws from DecimalFormat. Example: (7, "000") gives "007".
    java.text.DecimalFormat form = new java.text.DecimalFormat(format);
    return form.format(value);
  }


  /** Convert string to double.
   * @return null, if not a number. */
  public static final Double toDouble(String val)
  {
    Double result = null;
    if (val == null )
      return null;
    try
    {
      // parseDouble ignores surrounding whitespace itself, so no trim is needed here.
      result = Double.parseDouble(val);
    }
    catch (NumberFormatException nfe){}
    return result;
  }


  public static BigDecimal toDecimal(String str)
  {
    if (str == null)
      return null;
    BigDecimal result = null;
    try
    {
      // Trimmed because the BigDecimal constructor rejects surrounding whitespace. Invalid text
      // gives null.
      result = new BigDecimal(str.trim());
    }
    catch (NumberFormatException nfe) {}
    return result;
  }


  /** Convert string to integer. Skips leading whitespace.
   * @return 0, if not a number. */
  public static final Integer toInteger(String val)
  {
    if (val == null)
      return null;
    try
    {
      // A SyntaxException yields 0 here, whereas toLong and toBigInteger return null for the same
      // input.
      SourcePos sourcePos = new SourcePos(val, 1);
      sourcePos.skipSpace();
      Integer element = sourcePos.readInteger();
      return element;
    }
    catch (SyntaxException se)
    {
      return 0;
    }
  }


  /**
   * Shared by toLong and toBigInteger. Leading whitespace is skipped, and a SyntaxException gives
   * null.
   */
  private static String readIntegerString(String val)
  {
    if (val == null)
      return null;
    
    SourcePos sourcePos = new SourcePos(val, 1);
    try
    {
      sourcePos.skipSpace();
      return sourcePos.readIntegerString();
    }
    catch (SyntaxException e)
    {
      return null;
    }
  }


  /** Convert string to long.
   * @return null, if not a number. */
  public static final Long toLong(String str)
  {
    String istr = readIntegerString(str);
    if (istr == null)
      return null;
    try
    {
      // Digits beyond the long range make parseLong throw, so the result is null. toBigInteger
      // accepts them.
      long result = Long.parseLong(istr);
      return result;
    }
    catch (NumberFormatException nfe) {}
    return null;
  }


  public static final BigInteger toBigInteger(String str)
  {
    String istr = readIntegerString(str);
    if (istr == null)
      return null;
    try
    {
      return new BigInteger(istr);
    }
    catch (NumberFormatException nfe) { }
    return null;
  }


  /** Return only the date part from a timestamp. */
  public static final XMLGregorianCalendar getDate(XMLGregorianCalendar timestamp)
  {
    if (timestamp == null)
      return null;
    // Works on a clone, so the argument is not modified. The timezone field is kept.
    XMLGregorianCalendar result = (XMLGregorianCalendar)
        timestamp.clone();
    result.setSecond(DatatypeConstants.FIELD_UNDEFINED);
    result.setMinute(DatatypeConstants.FIELD_UNDEFINED);
    result.setHour(DatatypeConstants.FIELD_UNDEFINED);
    return result;
  }


  /** Return only the time part from a timestamp. */
  public static final XMLGregorianCalendar getTime(XMLGregorianCalendar timestamp)
  {
    if (timestamp == null)
        return null;
    // Works on a clone, so the argument is not modified. The timezone field is kept.
    XMLGregorianCalendar result = (XMLGregorianCalendar)
          timestamp.clone();
    result.setYear(DatatypeConstants.FIELD_UNDEFINED);
    result.setMonth(DatatypeConstants.FIELD_UNDEFINED);
    result.setDay(DatatypeConstants.FIELD_UNDEFINED);
    return result;
  }


  /** Return the current date. */
  public static final XMLGregorianCalendar getCurrentDate()
  {
    Calendar now = Calendar.getInstance();
    int year = now.get(Calendar.YEAR);
    // Calendar months start at 0, XML months at 1: January is 0 in Calendar and 1 here.
    int month = now.get(Calendar.MONTH) + 1;
    int day = now.get(Calendar.DAY_OF_MONTH);
    // Fields come from the default time zone, but the result carries no timezone.
    int timezoneNotSet = DatatypeConstants.FIELD_UNDEFINED;
    DatatypeFactory factory = SimpleTypes.getFactory();
    return factory.newXMLGregorianCalendarDate(year, month, day, timezoneNotSet);
  }


  /** Return a date which differs days to a given date. */
  public static final XMLGregorianCalendar addDaysToDate(XMLGregorianCalendar cal, int days)
  {
    // Zero days or a null calendar returns the argument itself, not a copy.
    if (days == 0 || cal == null)
      return cal;

    // The Duration takes a sign flag and non-negative fields. Example: -3 becomes a negative
    // duration of 3 days.
    boolean positive = true;
    if (days < 0)
    {
      positive = false;
      days = -days;
    }

    DatatypeFactory factory = SimpleTypes.getFactory();
    Duration duration = factory.newDurationDayTime(positive, days, 0, 0, 0);

    // Cloned so the caller's calendar stays unchanged.
    XMLGregorianCalendar result = (XMLGregorianCalendar) cal.clone();
    result.add(duration);
    return result;
  }


  /** Return the current time. */
  public static final XMLGregorianCalendar getCurrentTime()
  {
    Calendar now = Calendar.getInstance();
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int minute = now.get(Calendar.MINUTE);
    int second = now.get(Calendar.SECOND);
    int timezoneNotSet = DatatypeConstants.FIELD_UNDEFINED;
    DatatypeFactory factory = SimpleTypes.getFactory();
    return factory.newXMLGregorianCalendarTime(hour, minute, second, timezoneNotSet);
  }


  /** Return the current date and time. */
  public static final XMLGregorianCalendar getCurrentDateTime()
  {
    Calendar now = Calendar.getInstance();
    int year = now.get(Calendar.YEAR);
    int month = now.get(Calendar.MONTH) + 1;
    int day = now.get(Calendar.DAY_OF_MONTH);
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int minute = now.get(Calendar.MINUTE);
    int second = now.get(Calendar.SECOND);
    int millisecond = now.get(Calendar.MILLISECOND);
    int timezoneNotSet = DatatypeConstants.FIELD_UNDEFINED;
    DatatypeFactory factory = SimpleTypes.getFactory();
    return factory.newXMLGregorianCalendar(year, month, day, hour, minute, second, millisecond,
        timezoneNotSet);
  }


  /**
   * Shared by all threads. getAndUpdate keeps increments atomic.
   */
  protected static AtomicInteger docnumCnt = new AtomicInteger(0);

  /** Creates a new unique document number with length of 16 characters
   *  including:
   *  <ol><li>the documents creation timestamp down to seconds</li>
   *      <li>a counter of 4 characters, which ensures uniqueness within 
   *          10000 create requests per second</li></ol> */
  public static final String newDocnum()
  {
    Calendar now = Calendar.getInstance();
    int year = now.get(Calendar.YEAR);
    int month = now.get(Calendar.MONTH) + 1;
    int day = now.get(Calendar.DAY_OF_MONTH);
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int minute = now.get(Calendar.MINUTE);
    int second = now.get(Calendar.SECOND);
    int yy = year % 100;
    // Returns the value before the update and wraps after 9999. Example: a stored 9999 is returned
    // and 0 is stored for the next call.
    int cnt = docnumCnt.getAndUpdate(c -> c >= 9999 ? 0 : c + 1);
    if (cnt >= 10000)
    {
      cnt = 0;
    }
    // Six two-digit time fields plus a four-digit counter make 16 characters, with counter 42
    // written as "0042". The counter is per loaded class, so separate processes can produce equal
    // numbers.
    String result = String.format("%02d%02d%02d%02d%02d%02d%04d", yy, month, day, hour, minute, second, cnt);
    return result;
  }


  public static final boolean not(boolean b)  { return !b; }


  /** Concatenate two string to one.
   *  Values null are treaded as empty strings (convenient).
   */
  public static final String concatStrings(String s1, String s2)
  {
    if (s1 == null)
      s1 = "";
    if (s2 == null)
      s2 = "";
    return s1 + s2;
  }


  /** Return true if the container string contains a substring member.*/
  public static final boolean stringContains(String container, String member)
  { return container.contains(member); }


  /** Test if a string starts with a prefix.
   * @param str string to test.
   * @param prefix prefix string to test.
   * @return true if the str starts with the prefix, else false. */
  public static final boolean stringStartsWith(String str, String prefix)
  { return str.startsWith(prefix); }


  /** Test if a string ends with a suffix.
   * @param str string to test.
   * @param suffix search string.
   *  @return true if the str ends with the suffix, else false. */
  public static final boolean stringEndsWith(String str, String suffix)
  { return str.endsWith(suffix); }


  /** Cut string to given length.
   *  @param str string to test.
   *  @param maxLength maximum length (in Chars).
   *  @return substring with length = min(maxLength,length(str)). 
   *    Returns the unmodified string,
   *    if it is shorter than maxLength or equal to it. */
  public static final String cutString(String str, int maxLength)
  {
    // maxLength must not be negative for a non-empty str, or substring throws.
    if (str == null)
      return null;
    else if (str.length() > maxLength)
      return str.substring(0, maxLength);
    else
      return str;  
  }  //  Cut string to given length.


  /** Returns the specified substring. */
  public static final String substring(String str, int firstIndex, int length)
  {
    // firstIndex is 1-based, and values below 1 start at the first char. Examples: ("Hello", 2, 3)
    // gives "ell", ("Hello", 0, 2) gives "He", and ("Hello", 4, 10) gives "lo".
    if (str == null)
      return null;
    // handle special case: invalid start index, before string start
    int beginIndex = firstIndex-1;
    if (beginIndex < 0)
      beginIndex = 0;

    // handle special case: invalid length
    if (length < 0)
      length = 0;
    int endIndex = beginIndex + length;

    // if begin of substring outside of string: return empty string
    int strlen = str.length();
    // A begin exactly at strlen passes and yields "" through substring.
    if (beginIndex > strlen)
      return "";

    // if end of substring outside of string: return to end of string
    if (endIndex > strlen)
      endIndex = strlen;
    return str.substring(beginIndex, endIndex); 
  }  //  Returns the specified substring.


  /** Returns the subtring after a given search string.
   *  @param str input string.
   *  @param before search string.
   *  @return part of str after before.
   */
  public static final String substringAfter(String str, String before)
  {
    if (str == null || before == null)
      return null;
    // Uses the first occurrence. An empty before matches at 0 and returns str whole.
    int index = str.indexOf(before);
    if (index < 0)
      return "";

    return str.substring(index + before.length()); 
  }  //  Returns the subtring after a given search string.


  /** Returns the string before a given search string.
   *  @param str input string.
   *  @param after search string.
   *  @return part of str before after. If search string is not in
   *   str, an empty string is returned.
   */
  public static final String substringBefore(String str, String after)
  {
    if (str == null || after == null)
      return null;
    // Uses the first occurrence. An empty after matches at 0 and returns "", the same as not
    // found.
    int index = str.indexOf(after);
    if (index < 0)
      return "";

    return str.substring(0, index); 
  }  // Returns the string before a given search string.


  /**
   * A null str throws NullPointerException.
   */
  public static final int stringLength(String str)
  { return str.length(); }

  
  /** Convert to upper case. */
  public static final String stringToUpper(String str)
  {
    if (str == null)
      return null;

    // Uses the default locale, so results can differ between systems.
    return str.toUpperCase();
  }


  /** Convert to lower case. */
  public static final String stringToLower(String str)
  {
    if (str == null)
      return null;

    return str.toLowerCase();
  }

  
  /** Add padding fill string (fillStr) to the end of the input string (str) until their length 
   *  equals the given number (len). A longer string is cut to len.
   *  @param str string to be right-padded. This string can contain any character.
   *  @param len desired length.
   *  @param fillStr first character is the padding fill character. If this 
   *    parameter is not specified, the character SPACE is taken as filling character. 
   *  @return the original string padded to the given desired length.*/
  public static final String rpadString(String str, int len, String fillStr)
  {
    // A null str counts as empty. Examples: ("ab", 4, "*") gives "ab**", (null, 3, null) gives "
    // ", and ("abcde", 3, _) gives "abc". len must not be negative.
    int strlen = 0;
    if (str != null)
    {
      strlen = str.length();
      if (strlen == len)
        return str;  
      else if (strlen > len)
        return str.substring(0, len);  
    }  //  if (str != null)
    
    StringBuilder sb = new StringBuilder(len);
    if (strlen > 0)
      sb.append(str);
    
    char fillChar = ' ';
    // Only the first char of fillStr is used, so "xy" pads with 'x'.
    if (fillStr != null && fillStr.length() > 0)
      fillChar = fillStr.charAt(0);  
    while (strlen < len)
    {
      sb.append(fillChar);
      strlen++;
    }  //  while (strlen < len)
  
      return sb.toString();
    }  //  Add padding fill string (fillStr) to the end of the input string
      //  (str) until their length equals the given number (len).


  /** Add padding fill string (fillStr) to the start of the input string (str) until their length 
   *  equals the given number (len). A longer string keeps only its last len characters.
   *  @param str string to be left-padded. This string can contain any character.
   *  @param len desired length.
   *  @param fillStr first character is the padding fill character. If this 
   *    parameter is not specified, the character '0' is taken as filling character. 
   *  @return the original string padded to the given desired length.*/
  public static final String lpadString(String str, int len, String fillStr)
  {
    // Examples: ("42", 5, null) gives "00042", and ("12345", 3, _) gives "345", keeping the tail.
    // len must not be negative.
    int strlen = 0;
    if (str != null)
    {
      strlen = str.length();
      if (strlen == len)
        return str;  
      else if (strlen > len)
        return str.substring(strlen - len, strlen);  
    }
    
      StringBuilder sb = new StringBuilder(len);
    
      char fillChar = '0';
      if (fillStr != null && fillStr.length() > 0)
        fillChar = fillStr.charAt(0);  
      while (strlen < len)
      {
        sb.append(fillChar);
      strlen++;
      }  //  while (strlen < len)
    
      // The fill comes first, so str ends up right-aligned.
      if (str != null)
      sb.append(str);
      
      return sb.toString();
    }  //  Add padding fill string (fillStr) to the start of the input string (str) until their
      //  length equals the given number (len).


  /** Converts a Date value into a XMLGregorianCalendar date value. */
  public static final XMLGregorianCalendar
          convertDate(Date date)
  { return XMLGregorianFormat.convertDate(date); }


  /** Converts a Date value into a XMLGregorianCalendar dateTime value.
   * @param date date object to be converted.
   * @param setMilliseconds when true, the milliseconds part will be filled.
   * @return a dateTime value representing the Date value. */
  public static final XMLGregorianCalendar
          convertDatetime(Date date, boolean setMilliseconds)
  {
    return XMLGregorianFormat.convertDatetime(date, setMilliseconds);
  }  // convertDatetime(Date, boolean)


  /** Converts a Date value into a XMLGregorianCalendar time value. */
  public static final XMLGregorianCalendar
          convertTime(Date date)
    { return XMLGregorianFormat.convertTime(date); }


  /** Parses a date string in the SAP date format and converts it to
   *  a XMLGregorianCalendar type. */
  public static final XMLGregorianCalendar parseSapDate(String datestr)
  {
    if (datestr == null)
      return null;
    // All zeros or eight blanks mean no date and return null instead of a parsed value.
    if (datestr.equals("00000000") || datestr.equals("        "))
      return null;

    // Created per call because SimpleDateFormat keeps state between parses. Parsing is lenient and
    // uses the default time zone, so month 13 rolls into the next year.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    try
    {
      Date date = formatter.parse(datestr);
      return convertDate(date);
    }
    catch (ParseException pe) { return null; }
  } // parseSapDate(String)


  /** Parses a date time string in the SAP date and time format and converts
   *  it to a XMLGregorianCalendar type.
   *  @param datestr string with date: YYYYMMDD.
   *  @param timestr string with time: HHmmss; if missing, only the date is used.
   *  @return XMLGregorianCalendar calendar object or null, if input parameter
   *    is invalid.
   */
  public static final XMLGregorianCalendar parseSapDatetime(
      String datestr, String timestr)
  {
    if (datestr == null)
      return null;
    if (datestr.equals("00000000") || datestr.equals("        "))
      return null;

    try
    {
      // A null or six-blank time falls back to a date-only value.
      if (timestr == null || timestr.equals("      "))
      {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date date = formatter.parse(datestr);
        return convertDate(date);
      }
      else
      {
        // Any time starting with "24" is clamped to 235959, so lenient parsing keeps it on the
        // same date instead of the next day.
        if (timestr.startsWith("24"))
            timestr = "235959";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = formatter.parse(datestr + timestr);
        // false leaves the milliseconds unfilled; the pattern has none anyway.
        return convertDatetime(date, false);
      }
    }
    catch (ParseException pe) { return null; }
  }  // parseSapDatetime(String, String)


  /**
   * Generate a UID according to DICOM standard.
   * root.x.y where x is the EPI customer number (optional) and y is the EPI instance number.
   * This method reads the data from the environment settings.
   * @return the new created UID.
   * @throws EpiBaseException if the environment settings service is not available.
   */
  public static String getOrchestraInstanceUID() throws EpiBaseException
  {
    EnvironmentSettingsService masterdataService = (EnvironmentSettingsService)
        ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
                                          EnvironmentSettingsService.class);
    // All keys come from the settings group "DICOM".
    Map<String, String> dicomProperties = masterdataService.getGroup("DICOM");
    StringBuilder uidBuilder = new StringBuilder();
    uidBuilder.append(dicomProperties.get("OrchestraRootUID"));
    String customerNr = dicomProperties.get("OrchestraCustomerNr");
    if (customerNr != null)
    {
      uidBuilder.append('.');
      // parseInt drops leading zeros and throws NumberFormatException on non-digits. Example: root
      // "1.2.3", customer "042" and instance "5" give "1.2.3.42.5".
      uidBuilder.append(Integer.parseInt(customerNr));
    }
    String instanceNr = dicomProperties.get("OrchestraInstanceNr");
    uidBuilder.append('.');
    // The instance number is required: null or non-numeric text throws NumberFormatException.
    uidBuilder.append(Integer.parseInt(instanceNr));
    return uidBuilder.toString();
  }  //  getOrchestraInstanceUID()


  /**
   * Builds a DICOM Person Name (PN) in the format:
   *  [FAMILYNAME]^[GIVENNAME]^[MIDDLENAME]^[PREFIX]^[SUFFIX]
   * The result is cut to 64 characters and trailing '^' separators are removed.
   */
  public static String buildPN(String familyName, String givenName, String middleName, String namePrefix, String nameSuffix )
  {
    // Null parts become empty components, so all four '^' separators are present before trimming.
    StringBuilder builder = new StringBuilder(40);
    if(familyName!=null){
      builder.append(familyName);
    }
    builder.append('^');
    if(givenName!=null){
      builder.append(givenName);
    }
    builder.append('^');
    if(middleName!=null){
      builder.append(middleName);
    }
    builder.append('^');
    if(namePrefix!=null){
      builder.append(namePrefix);
    }
    builder.append('^');
    if(nameSuffix!=null){
      builder.append(nameSuffix);
    }
    // The cut to 64 happens before trailing separators are stripped, so a cut that ends in '^' is
    // stripped too.
    if(builder.length()>64){
      builder.setLength(64);
    }        
    // drop trailing empty components
    for (int n=builder.length()-1; n>=0; n--)
    {
      // Example: ("A", "B", null, null, null) gives "A^B^^^" and then "A^B". All nulls give "".
      if (builder.charAt(n) != '^')
        break;
      builder.setLength(n);
    }
    return builder.toString();
  }  //  buildPN(String, String, String, String, String)

}
