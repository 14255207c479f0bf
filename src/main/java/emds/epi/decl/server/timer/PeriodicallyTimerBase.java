package emds.epi.decl.server.timer;

import emds.util.LocalizedStringRepository;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Common base of timers that are limited by a date range and a weekday mask.
 */
public abstract class PeriodicallyTimerBase extends Timing {

	/**
	 * Fixed so that serialized timers stay readable. Changing it breaks deserialization of
	 * previously serialized instances.
	 */
	private static final long serialVersionUID = 1962137589848936067L;

	/** First day of validity for the job. Can be <code>null</code>. */
	private Calendar startDate;

	/** Last day of validity for the job. Can be <code>null</code>. */
	private Calendar endDate;

	/** bit mask for the days of activity starting with monday. */
	private short dayMask = (short) 0x000000ff;

	/** 
	 * Creates the base for periodically timers.
	 * 
	 * @param description Description of the timer.
	 * @param startDate Date from which the timer should fire.
	 * @param endDate Last date when the timer should fire.
	 * @param dayMask Bitmask with weekdays
	 */
	public PeriodicallyTimerBase(String description, Calendar startDate,
			Calendar endDate, short dayMask) {
		super(description);
		// The Calendars are stored by reference, not copied.
		this.startDate = startDate;
		this.endDate = endDate;
		this.dayMask = dayMask;
	}

	/** 
	 * Does a deep clone. This method also clones the child objects.
	 *
	 * @return A not <code>null</code> deep copy.
	 */
	@Override
	public PeriodicallyTimerBase clone() 
			throws CloneNotSupportedException {
		// Copies the date Calendars so the clone and the original do not share mutable dates. Null
		// dates stay null.
		PeriodicallyTimerBase result = (PeriodicallyTimerBase)super.clone();

		if (this.startDate != null) {
			result.startDate = (Calendar)this.startDate.clone();
		}

		if (this.endDate != null) {
			result.endDate = (Calendar)this.endDate.clone();
		}

		return result;
	}

	/**
	 * Get date from when job is valid. If this method returns null the validity starts
	 * instantly independent of the date.
	 * 
	 * @return first day of validity for the job or null to override date constraint
	 */
	public Calendar getStartDate() {
		return this.startDate;
	}

	/**
	 * Set date from when the job is valid. To clear the constraint insert null.
	 * 
	 * @param startDate day from which job is valid (included)
	 * 		or null if no date constraint should be used.
	 */
	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	/**
	 * Get date until when job is valid. If this method returns null the validity ends
	 * with the server is stopped.
	 * 
	 * @return last day of validity for the job or null to override date constraint
	 */
	public Calendar getEndDate() {
		return this.endDate;
	}

	/**
	 * Set date until when the job is valid. To clear the constraint insert null.
	 * 
	 * @param endDate day until job is valid (included)
	 * 		or null if no date constraint should be used.
	 */
	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}

	/**
	 * The dayMask defines the week days on which this timer is active. The calculation
	 * of the valid job exections is the intersection of the time constraints with the
	 * day mask. 
	 * 
	 * @return dayMask the integer bitmask representing the weekdays for with job should
	 * 		validate.
	 */
	public short getDayMask() {
		return this.dayMask;
	}

	/**
	 * The dayMask defines the week days on which this timer is active. The calculation
	 * of the valid job exections is the intersection of the time constraints with the
	 * day mask. 
	 * 
	 * @param dayMask the integer bitmask representing the weekdays for with job should
	 * 		validate.
	 */
	public void setDayMask(short dayMask) {
		this.dayMask = dayMask;
	}

	/** names of the days  */
	private static String[] daynames = {
			LocalizedStringRepository.get("unit.monday"),
			LocalizedStringRepository.get("unit.tuesday"),
			LocalizedStringRepository.get("unit.wednesday"),
			LocalizedStringRepository.get("unit.thursday"),
			LocalizedStringRepository.get("unit.friday"),
			LocalizedStringRepository.get("unit.saturday"),
			LocalizedStringRepository.get("unit.sunday")
	};

	/**
	 * Adds the dayname|daynames to the timing text, separated by commas.
	 * 
	 * @param timingText The StringBuilder which should contain the result.
	 * @param daysMask Mask with the days, lowest bit is monday.
	 */
	public static void appendDays(StringBuilder timingText, int daysMask) {
		int set;
		boolean neadComma = false;
		
		// Only the lowest seven bits are read: bit 0 is Monday and bit 6 is Sunday. For example,
		// mask 0x05 appends the Monday and Wednesday names, separated by ", ".
		for (int idx=0; idx<7; idx++ ) {
			set = daysMask&1;
			if (set > 0) {
				if (neadComma) {
					timingText.append(", ");
				}
				timingText.append(daynames[idx]);
				neadComma = true;
			}
			daysMask >>= 1;
		}
	}

	/** Formater for the date */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * @see emds.epi.decl.server.timer.Timing#getTimerText()
	 */
	@Override
	public String getTimerText() {
		StringBuilder timingText = new StringBuilder();
		
		if (this.getConstraint() instanceof MonthlyConstraint) {
			// A monthly constraint ignores the weekday mask and date range in this text;
			// subclasses put the day of the month in front instead.
			return "";
		} else if ((this.dayMask & 0x7f) == (short)0x7f) {
			timingText.append(LocalizedStringRepository.get("description.on_every_day"));
		} else {
			timingText.append("on ");
			appendDays(timingText, this.dayMask);
		}

		// Both dates produce "from ... to ...". Only a start date produces "since", and only an
		// end date produces "till". With no dates, nothing is appended.
		if (this.startDate != null) {
			if (this.endDate != null) {
				timingText.append(", valid from ");
				timingText.append(dateFormat.format(this.startDate.getTime()));
				timingText.append(" to ");
				timingText.append(dateFormat.format(this.endDate.getTime()));
			} else {
				timingText.append(", valid since ");
				timingText.append(dateFormat.format(this.startDate.getTime()));
			}
		} else if (this.startDate == null) {
			if (this.endDate != null) {
				timingText.append(", valid till ");
				timingText.append(dateFormat.format(this.endDate.getTime()));
			}
		}

		return timingText.toString();
	}

	/**
	 * @see emds.epi.decl.server.timer.Timing#validate()
	 */
	@Override
	public String validate() {
		StringBuffer result = new StringBuffer();
		
		// The date order is checked only when both dates are present. Under a monthly constraint
		// an empty day mask is allowed.
		if (this.endDate != null && this.startDate != null) {
			if (this.startDate.after(this.endDate)) {
				result.append("Start date is after the end date. ");
			}
			
			if (!(this.getConstraint() instanceof MonthlyConstraint) && this.dayMask == 0) {
				result.append("Day mask is empty. At leaste one day has to be selected. ");
			}
			
			// Returns null when the timer is valid; otherwise it returns the collected messages.
			return result.length() == 0 ? null : result.toString();
		} else if (!(this.getConstraint() instanceof MonthlyConstraint) && this.dayMask == 0) {
				result.append("Day mask is empty. At least one day has to be selected. ");
		} else {
			return null;
		}
		
		return result.toString();
	}
	
}
