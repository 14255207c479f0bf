package emds.epi.decl.server.timer;

import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.util.Calendar;

/**
 * The coordinator calls the Service at the times defined in the intersection 
 * of start time, end time, start day, end day and the selected week days.
 */
public class PeriodicallyTimer extends PeriodicallyTimerBase {

	/**
	 * Fixed so that serialized timers stay readable. Changing it breaks deserialization of
	 * previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/** Start time of the job's day. Can be <code>null</code>. */
	private Calendar timeBegin;

	/** End time of the job's day. Can be <code>null</code>. */
	private Calendar timeEnd;

	/** Constraintrepeat count. Can be <code>0</code>, <code>-1</code> or 
	 * any positive number. */
	private int repeatCount;

	/** Interval of the repeat */
	private Duration repeatInterval;
	
	/** 
	 * Does a deep clone. This method also clones the child objects.
	 *
	 * @return A not <code>null</code> deep copy.
	 */
	@Override
	public PeriodicallyTimer clone() 
			throws CloneNotSupportedException {
		// The Calendar fields and the Duration are mutable, so each is copied. A null field stays
		// null in the clone.
		PeriodicallyTimer result = (PeriodicallyTimer)super.clone();

		if (this.timeBegin != null) {
			result.timeBegin = (Calendar)this.timeBegin.clone();
		}

		if (this.timeEnd != null) {
			result.timeEnd = (Calendar)this.timeEnd.clone();
		}

		if (this.repeatInterval != null) {
			result.repeatInterval = new Duration(this.repeatInterval);
		}

		return result;
	}
	
	public PeriodicallyTimer(String description,
			Calendar startDay, Calendar endDay,
			int repeatCount, Duration repeatInterval, short dayMask,
			Calendar timeStart, Calendar timeEnd) {
		// The Calendars and the Duration are stored as given, not copied. Later changes to the
		// caller's objects show up in this timer.
		super(description, startDay, endDay, dayMask);

		this.timeBegin = timeStart;
		this.timeEnd = timeEnd;
		this.repeatCount = repeatCount;
		this.repeatInterval = repeatInterval;
	}

	public PeriodicallyTimer(String description,
			Calendar startDay, Calendar endDay,
			int repeatCount, TimeUnit intervalUnit, int intervalValue) {
		// 0xff sets every weekday bit, so no weekday is excluded. timeBegin and timeEnd stay null,
		// which means the whole day.
		super(description, startDay, endDay, (short)0x000000ff);

		this.repeatCount = repeatCount;
		this.repeatInterval = new Duration(intervalValue, intervalUnit);
	}

	public PeriodicallyTimer(String description, int repeatCount,
			Duration repeatInterval) {
		super(description, null, null, (short)0x000000ff);

		this.repeatCount = repeatCount;
		this.repeatInterval = repeatInterval;
	}

	public PeriodicallyTimer(String description, int repeatCount,
			TimeUnit intervalUnit, int intervalValue) {
		this(description, repeatCount, new Duration(intervalValue, intervalUnit));
	}

	public Calendar getTimeBegin() {
		return this.timeBegin;
	}

	public void setTimeBegin(Calendar timeBegin) {
		// A copy is stored, so later changes to the caller's Calendar do not move the timer's
		// window.
		if (timeBegin != null) {
			this.timeBegin = (Calendar)timeBegin.clone();
		} else {
			this.timeBegin = null;
		}
	}

	public Calendar getTimeEnd() {
		return this.timeEnd;
	}

	public void setTimeEnd(Calendar timeEnd) {
		if (timeEnd != null) {
			this.timeEnd = (Calendar)timeEnd.clone();
		} else {
			this.timeEnd = null;
		}
	}

	/**
	 * Gets the number of repeats. The number of repeats don't limit the execution of the job.
	 * The job is only repeated if the repeat is allowed by the time and day constraint.
	 * 
	 * @return number of repeats for this job
	 */
	public int getRepeatCount() {
		return this.repeatCount;
	}

	/**
	 * Sets the number of repeats. The number of repeats don't limit the execution of the job.
	 * The job is only repeated if the repeat is allowed by the time and day constraint.
	 * 
	 * @param repeatCount number of repeats for this job
	 */
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	/**
	 * @return the repeatInterval
	 */
	public Duration getRepeatInterval() {
		return this.repeatInterval;
	}

	/**
	 * @param repeatInterval the repeatInterval to set
	 */
	public void setRepeatInterval(Duration repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public long getRepeatInterval(TimeUnit newTimeUnit) {
		// repeatInterval must not be null here.
		return this.repeatInterval.getValue(newTimeUnit);
	}
	
	public void setRepeatInterval(TimeUnit timeUnit, int timeValue) {
		this.repeatInterval = new Duration(timeValue, timeUnit);
	}
	
	public TimeUnit getIntervalUnit() {
		return this.repeatInterval.getUnit();
	}

	/**
	 * @see emds.epi.decl.server.timer.Timing#getTimerText()
	 */
	@Override
	public String getTimerText() {
		String baseText = "";
		
		if (this.getConstraint() instanceof MonthlyConstraint) {
			baseText = "Execution on the " 
				+ ((MonthlyConstraint)this.getConstraint()).getDayOfMonth()
				+ ". day of the month, ";
		}

		// A repeat count of -1 means repeat without end. Any other value, including 0, is shown as
		// a count.
		if (this.repeatCount == -1) {
			baseText += LocalizedStringRepository.get("unit.repeat_infinite");
		} else {
			baseText += LocalizedStringRepository.get("description.repeat_{0}_times", this.repeatCount);
		}

		baseText += LocalizedStringRepository.get("description._with_interval_{0}_{1}", 
				this.repeatInterval.getValue(), TimeUnit.unitNames[this.repeatInterval.getUnit().ordinal()]);
		
		baseText += ", " + LocalizedStringRepository.get("description.between_");
		// A missing begin or end means the window covers the whole day, shown as 00:00 to 23:59.
		if (this.timeBegin == null) {
			baseText += "00:00";
		} else {
			baseText += this.formatTime(this.timeBegin);
		}

		baseText += LocalizedStringRepository.get("description._and_");
		if (this.timeEnd == null) {
			baseText += "23:59";
		} else {
			baseText += this.formatTime(this.timeEnd);
		}
		
		return baseText + ", " + super.getTimerText();
	}

	/**
	 * Validates this timer.
	 * 
	 * @see emds.epi.decl.server.timer.Timing#validate()
	 */
	@Override
	public String validate() {
		StringBuffer result = new StringBuffer();
		
		String parentResult = super.validate();
		if (parentResult != null) {
			result.append(parentResult);
		}

		// A zero interval is reported, because it would repeat without any pause. A null interval
		// is not checked here.
		if (this.repeatInterval != null && this.repeatInterval.getMillis() == 0) {
			result.append("Repeat interval is 0. ");
		}

		// Returns null when neither this class nor the base found a problem; otherwise it returns
		// the collected messages.
		return result.length() > 0 ? result.toString() : null;
	}

}
