package emds.epi.decl.server.timer;

import emds.util.Duration;
import emds.util.TimeUnit;

/**
 * The coordinator calls the Service when the delay is over.
 */
public class DelayedTimer extends Timing {

	private static final long serialVersionUID = 1L;

	private Duration delay;

	/**
	 * Argument order is unit first, then value, while Duration takes value first, then unit.
	 */
	public DelayedTimer(TimeUnit delayUnit, int delayValue) {
		super("Delay");
		this.delay = new Duration(delayValue, delayUnit);
	}

	public DelayedTimer(Duration delay) {
		super("Delay");
		this.delay = delay;
	}

	public DelayedTimer(String description, Duration delay) {
		super(description);
		this.delay = delay;
	}

	/** 
	 * Does a deep clone. This method also clones the child objects.
	 *
	 * @return A not <code>null</code> deep copy.
	 */
	@Override
	public DelayedTimer clone() 
			throws CloneNotSupportedException {
		DelayedTimer result = (DelayedTimer)super.clone();

		if (this.delay != null) {
			// A new Duration is created so the clone does not share the delay object with the
			// original.
			result.delay = new Duration(this.delay);
		}

		return result;
	}

	/**
	 * @param delay the delay to set
	 */
	public void setDelay(Duration delay) {
		this.delay = delay;
	}
	
	public void setDelay(TimeUnit timeUnit, int timeValue) {
		this.delay = new Duration(timeValue, timeUnit);
	}

	/**
	 * @return the delay
	 */
	public Duration getDelay() {
		return this.delay;
	}
	
	/**
	 * The delay must not be null here, and the value is converted into the requested unit.
	 */
	public long getDelay(TimeUnit newTimeUnit) {
		return this.delay.getValue(newTimeUnit);
	}

	public TimeUnit getDelayUnit() {
		return this.delay.getUnit();
	}

	/**
	 * @see emds.epi.decl.server.timer.Timing#getTimerText()
	 */
	@Override
	public String getTimerText() {
		// unitNames is indexed by the unit's ordinal, so it must list names in the declaration
		// order of TimeUnit.
		return "execute after " + this.delay.getValue() + " " 
			+ TimeUnit.unitNames[this.delay.getUnit().ordinal()];
	}

}
