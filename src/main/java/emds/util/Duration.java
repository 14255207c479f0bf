/*
 * Holds an int amount with a unit; ordering, equality and hashing all go through getMillis, so two
 * durations in different units match when both give the same millisecond count. toString writes
 * the value, a space and the unit, which is the layout parse reads back.
 */
package emds.util;

import java.io.Serializable;

public final class Duration implements Comparable<Duration>, Serializable {
	private static final long serialVersionUID = 1L;

	private TimeUnit unit;
	private int value;

	public Duration(int value, TimeUnit unit) {

		this.value = value;
		this.unit = unit;
	}

	public static Duration fromMillis(long millis) {

		// Integer division drops the sub-second remainder, so 1999 ms becomes 1 SECOND.
		int seconds = (int) (millis / 1000);
		return new Duration(seconds, TimeUnit.SECOND);
	}

	public Duration(Duration other) {

		this.value = other.value;
		this.unit = other.unit;
	}

	public TimeUnit getUnit() {

		return unit;
	}

	public int getValue() {

		return value;
	}

	public long getValue(TimeUnit unit) {

		// The parameter shadows the field, so this.unit is the source unit and the argument is the
		// target unit.
		return unit.convert(value, this.unit);
	}

	public long getMillis() {

		return unit.toMillis(value);
	}

	/**
	 * Returns the millis as integer, if they are bigger than an integer, the Integer.MAX_VALUE is returned
	 *
	 * @return The millis as int
	 */
	public int getMillisInt() {

		long result = getMillis();
		// For example, 3,000,000 seconds is 3,000,000,000 ms, which is above 2,147,483,647, so
		// Integer.MAX_VALUE is returned.
		if (result > (long) Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		return (int) result;
	}

	@Override
	public int compareTo(Duration other) {

		long thisMillis = this.getMillis();
		long otherMillis = other.getMillis();
		return Long.compare(thisMillis, otherMillis);
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}
		if (obj instanceof Duration) {
			Duration other = (Duration) obj;
			return other.getMillis() == this.getMillis();
		}
		return false;
	}

	@Override
	public int hashCode() {

		// consistent with equals, which compares the millis
		return Long.hashCode(getMillis());
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder(20);
		builder.append(value);
		builder.append(' ');
		builder.append(unit);

		return builder.toString();
	}

	public static Duration parse(String txt) throws NumberFormatException {

		// The text is split at the first space, so "30 SECOND" gives "30" and "SECOND"; with no
		// space idx is -1 and substring throws.
		int idx = txt.indexOf(' ');
		String strval = txt.substring(0, idx);
		String strunit = txt.substring(idx + 1);
		int value = Integer.parseInt(strval);
		TimeUnit unit = TimeUnit.valueOf(strunit);
		return new Duration(value, unit);
	}

}
