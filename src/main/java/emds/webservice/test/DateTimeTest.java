/*
 * Prints the current time, cut to whole seconds, in XML date-time form.
 */
package emds.webservice.test;

import emds.util.type.XMLGregorianFormat;

import java.sql.Date;

public class DateTimeTest {
	public static void main(String[] args) {
		// Integer division drops the milliseconds, so 1234567 ms becomes 1234000 ms before
		// conversion.
		System.out.println(XMLGregorianFormat.convertDatetime(new Date((System.currentTimeMillis()/1000)*1000), true).toXMLFormat());
	}
}
