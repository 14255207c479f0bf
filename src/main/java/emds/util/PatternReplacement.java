/*
 * Pairs a regular expression with a replacement string. The replacement's date and time
 * placeholders, such as $YYYY, $MM and $hh, are filled in with the local time once, at
 * construction. matches must be called before getReplacement: it keeps the matcher, and
 * getReplacement expands the replacement against that match.
 */
package emds.util;

import java.util.GregorianCalendar;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternReplacement
{

	/**
	 * The longer placeholders must be replaced first. If $YY ran before $YYYY, then "$YYYY" in the
	 * year 2013 would become "13YY".
	 */
	private static Pattern yearPattern4 = Pattern.compile( "\\$YYYY" );
	private static Pattern yearPattern2 = Pattern.compile( "\\$YY" );
	private static Pattern monthPattern = Pattern.compile( "\\$MM" );
	private static Pattern dayOfYearPattern = Pattern.compile( "\\$DDD" );
	private static Pattern dayOfMonthPattern = Pattern.compile( "\\$DD" );
	private static Pattern hourOfDayPattern = Pattern.compile( "\\$hh" );
	private static Pattern minutePattern = Pattern.compile( "\\$mm" );
	private static Pattern secondPattern = Pattern.compile( "\\$ss" );

	private Pattern pattern;
	private String replacement;
	private Matcher matcher;


	public PatternReplacement( String regex, String replacement )
	{
		// Placeholders are expanded once here, so an instance keeps the construction time however
		// long it is used.
		replacement =
				replaceInternalVars( replacement );
		pattern = Pattern.compile( regex );
		this.replacement = replacement;
	}


	public String getPattern()
	{
		return pattern.pattern();
	}


	private String replaceInternalVars( String text )
	{
		// 1.) Gather together time information
		GregorianCalendar cal = new GregorianCalendar();
		int year = cal.get( Calendar.YEAR );
		// Calendar.MONTH is zero-based
		int month = cal.get( Calendar.MONTH ) + 1;
		int dayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
		int dayOfYear = cal.get( Calendar.DAY_OF_YEAR );
		int hourOfDay = cal.get( Calendar.HOUR_OF_DAY );
		int minute = cal.get( Calendar.MINUTE );
		int second = cal.get( Calendar.SECOND );

		String strYear4 = String.format( "%04d", year );
		// substring(2) of a four-digit year keeps its last two digits.
		String strYear2 = strYear4.substring( 2 );
		String strMonth = String.format( "%02d", month );
		String strDayOfYear = String.format( "%03d", dayOfYear );
		String strDayOfMonth = String.format( "%02d", dayOfMonth );
		String strHourOfDay = String.format( "%02d", hourOfDay );
		String strMinute = String.format( "%02d", minute );
		String strSecond = String.format( "%02d", second );

		// 2.) Find and replace all input variables
		//
		// We expect the following placeholders:
		// $YYYY    year (e.g. "2013")
		// $YY      year (e.g. "13")
		// $MM      month of year (e.g. "05")
		// $DDD     day of year (e.g. "057")
		// $DD      day of month (e.g. "18")
		// $hh      hour of day in 24 hour format (e.g. "11");
		// $mm      minute (e.g. "52")
		// $ss      second (e.g. "36")
		//
		String result = text;
		result = yearPattern4.matcher( result ).replaceAll( strYear4 );
		result = yearPattern2.matcher( result ).replaceAll( strYear2 );
		result = monthPattern.matcher( result ).replaceAll( strMonth );
		result = dayOfYearPattern.matcher( result ).replaceAll( strDayOfYear );
		result = dayOfMonthPattern.matcher( result ).replaceAll( strDayOfMonth );
		result = hourOfDayPattern.matcher( result ).replaceAll( strHourOfDay );
		result = minutePattern.matcher( result ).replaceAll( strMinute );
		result = secondPattern.matcher( result ).replaceAll( strSecond );

		return result;
	}


	public boolean matches( String text )
	{
		// Each call replaces the stored matcher, so getReplacement always refers to the most
		// recent matches call.
		matcher = pattern.matcher( text );
		return matcher.matches();
	}


	public String getReplacement()
	{
		// Returns null until matches has been called at least once.
		if( matcher == null )
			return null;

		StringBuffer sb = new StringBuffer( 200 );
		// Group references such as $1 are expanded from the last match. Matcher throws
		// IllegalStateException here if the last matches call returned false.
		matcher.appendReplacement( sb, replacement );
		return sb.toString();
	}

}
