package emds.epi.decl.server.timer;

import java.util.Calendar;

/**
 * The coordinator calls the Service at this point of time.
 */
public class AbsoluteTimer extends PeriodicallyTimerBase {

	/**
	 * Fixed so that serialized timers stay readable while the class changes compatibly. Changing
	 * it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The date and time when the service should be called. Only year, month, 
	 * day, hour and minute are GMT based. */
	private Calendar executionTime;

	public AbsoluteTimer(String description, Calendar startDay, 
			Calendar endDay, short calendarDayMask, Calendar executionTime) {
		super(description, startDay, endDay, calendarDayMask);
		this.executionTime = executionTime;
	}

	public AbsoluteTimer(Calendar executionTime) {
		// A day mask of 0xff sets every weekday bit, and the null start and end dates mean no date
		// limit.
		super("Absolute timer", null, null, (short)0xff);
		this.executionTime = executionTime;
	}

	public AbsoluteTimer(String description, Calendar executionTime) {
		super(description, null, null, (short)0xff);
		this.executionTime = executionTime;
	}

	/** 
	 * Does a deep clone. This method also clones the child objects.
	 *
	 * @return A not <code>null</code> deep copy.
	 */
	@Override
	public AbsoluteTimer clone() 
			throws CloneNotSupportedException {
		AbsoluteTimer result = (AbsoluteTimer)super.clone();

		if (this.executionTime != null) {
			// The Calendar is mutable, so it is copied here. Otherwise the clone and the original
			// would share and change the same execution time.
			result.executionTime = (Calendar)this.executionTime.clone();
		}

		return result;
	}

	/**
	 * @return the executionTime
	 */
	public Calendar getExecutionTime() {
		return this.executionTime;
	}

	/**
	 * @param executionTime the executionTime to set
	 */
	public void setExecutionTime(Calendar executionTime) {
		this.executionTime = executionTime;
	}

	/**
	 * @see emds.epi.decl.server.timer.Timing#getTimerText()
	 */
	@Override
	public String getTimerText() {
		String baseText = "";
		
		if (this.getConstraint() instanceof MonthlyConstraint) {
			// For a monthly constraint with day 15, the text starts "Execution on the 15. day of
			// the month, at ".
			baseText = "Execution on the " 
				+ ((MonthlyConstraint)this.getConstraint()).getDayOfMonth()
				+ ". day of the month, ";
		} else {
			baseText = "Execute ";
		}

		baseText += "at " + this.formatTime(this.executionTime);
		
		return baseText + ", " + super.getTimerText();
	}
}
