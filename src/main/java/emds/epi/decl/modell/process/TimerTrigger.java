package emds.epi.decl.modell.process;

import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.Timing;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre><svg xmlns="http://www.w3.org/2000/svg" width="462" height="396" viewBox="233 131 461 395">
 <defs>
 <marker markerHeight="5" markerWidth="5" markerUnits="strokeWidth" viewBox="0 0 10 10" refX="5" refY="5" orient="auto" id="svg_9">
 <path d="m-1.87,8.75l8.75,-3.75l-8.75,-3.75l0,7.5z" id="svg_10" fill="#aaaaff" stroke-width="0.2" stroke="#3614d2" />
 </marker>
 </defs>
 <g>
 <title>Layer 1</title>
 <g id="svg_8">
 <path d="m343.99,451.01c0,-3.31 2.69,-6 6,-6c3.31,0 6,2.69 6,6c0,6 6,6 6,6c0,0 6,0 6,-6c0,-11 -12,-11 -12,-11c0,0 -12,0 -12,11c0,6 6,6 6,6c0,0 6,0 6,-6z" id="svg_1" fill="none" stroke="#000000" />
 <path d="m417.23,499.59l27.33,138.32m27.33,-138.32l-137.32,-0.22" id="svg_2" fill="none" stroke="#000000" />
 <path d="m381.09,460.11l72.469,39.48" id="svg_3" fill="none" stroke="#000000" />
 <path d="m297.19,526.71c-14,14 -14,-14 0,0c14,14 14,-14 0,0z" id="svg_4" fill="none" stroke="#000000" />
 <path d="m319.11,460.11c70.6,27.56 70.6,94.64 0,66.59" id="svg_5" fill="none" stroke="#000000" />
 <path d="m570.53,460.11c-70.3,27.56 -70.3,94.64 0,66.59" id="svg_6" fill="none" stroke="#000000" />
 <path d="m371.9,429.74c0,28.6 62,28.6 62,0c0,57.2 -62,57.2 -62,0z" id="svg_7" fill="none" stroke="#000000" />
 </g>
 <text stroke="#000000" font-weight="bold" font-size="24" font-family="Helvetica" stroke-width="0" id="svg_11" y="510" x="410.23">Timer</text>
 <text font-weight="bold" xml:space="preserve" text-anchor="start" font-family="Times New Roman" font-size="24" id="svg_12" y="165" x="265.44" stroke="#000000" fill="#000000">Timer Trigger SVG Sample</text>
 <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="16" id="svg_13" y="205" x="351.87" stroke="#000000" fill="#000000">Mask shown for permanent</text>
 <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="16" id="svg_14" y="184" x="308.37" stroke="#000000" fill="#000000">StartEvent or IntermediateEvent</text>
 <path d="m420.37,264.04a10.76,10.01 0 1 1 -21.52,0a10.76,10.01 0 1 1 21.52,0z" id="svg_15" fill="none" stroke="#000000" />
 <path d="m420.26,264.04a10.76,10.01 0 1 1 -21.52,0a10.76,10.01 0 1 1 21.52,0z" id="svg_16" fill="none" stroke="#000000" />
 <path d="m420.53,264.88a11.27,10 0 1 1 -22.54,0a11.27,10 0 1 1 22.54,0z" id="svg_17" fill="none" stroke="#000000" />
 <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="16" id="svg_18" y="322.46" x="415.37" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">seconds</text>
 <rect fill-opacity="0" x="371" y="291" width="61" height="49" stroke="#000000" id="svg_19" fill="none" />
 <path d="m472.13,336.56c-5.69,-3.97 -8.53,-9.67 -8.53,-17.1c0,-6.85 2.71,-12.360 8.12,-16.52c5.41,-4.16 10.99,-6.25 16.73,-6.25c7.9,0 14.15,2.22 18.75,6.66c4.6,4.44 6.9,10.69 6.9,18.75c0,0 -14.36,0 -14.36,0c0,-4.1 -0.75,-7.22 -2.25,-9.38c-1.5,-2.16 -4.27,-3.24 -8.32,-3.24c-3.63,0 -6.59,1.69 -8.88,5.05c-2.29,3.37 -3.44,6.75 -3.44,10.13c0,6 2.84,8.99 8.53,8.99c0,0 -0.24,14.16 -0.24,14.16c-5.69,0 -10.13,-1.98 -13.31,-5.95c0,0 0,0 0,0m-32.72,0c-5.7,-3.97 -8.54,-9.67 -8.54,-17.1c0,-6.85 2.71,-12.36 8.12,-16.52c5.41,-4.16 10.99,-6.25 16.73,-6.25c7.9,0 14.16,2.22 18.75,6.66c4.6,4.44 6.9,10.69 6.9,18.75c0,0 -14.36,0 -14.36,0c0,-4.1 -0.75,-7.22 -2.26,-9.38c-1.5,-2.16 -4.27,-3.24 -8.33,-3.24c-3.62,0 -6.58,1.69 -8.87,5.05c-2.29,3.37 -3.44,6.75 -3.44,10.13c0,6 2.85,8.99 8.53,8.99c0,0 -0.24,14.16 -0.24,14.16c-5.69,0 -10.14,-1.98 -13.31,-5.95c0,0 0,0 0,0m84.04,0c-5.69,-3.97 -8.53,-9.67 -8.53,-17.1c0,-6.85 2.71,-12.36 8.12,-16.52c5.41,-4.16 10.99,-6.25 16.73,-6.25c7.9,0 14.15,2.22 18.75,6.66c4.6,4.44 6.9,10.69 6.9,18.75c0,0 -14.36,0 -14.36,0c0,-4.1 -0.75,-7.22 -2.25,-9.38c-1.5,-2.16 -4.27,-3.24 -8.33,-3.24c-3.62,0 -6.58,1.69 -8.87,5.05c-2.29,3.37 -3.44,6.75 -3.44,10.13c0,6 2.85,8.99 8.53,8.99c0,0 -0.24,14.16 -0.24,14.16c-5.69,0 -10.14,-1.98 -13.31,-5.95c0,0 0,0 0,0" id="svg_20" font-family="Helvetica" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000" />
 <path marker-end="url(#svg_9)" id="svg_21" d="m396,236l-1,53m0,1l-1,83" stroke="#3614d2" stroke-width="3.5" fill="none" />
 <text stroke="#000000" xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="18" id="svg_22" y="232" x="448" fill="#000000">30</text>
 <text stroke="#000000" xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="18" id="svg_23" y="302" x="447" fill="#000000">10</text>
 <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="24" id="svg_24" y="272" x="453" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">Mask</text>
 <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="16" id="svg_25" y="484" x="304.5" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">has to be bottom left</text>
 <text xml:space="preserve" text-anchor="start" font-family="Helvetica" font-size="16" id="svg_26" y="504" x="304.5" stroke-opacity="0" stroke-width="0" stroke="#000000" fill="#000000">has to be event based</text>
 <path id="svg_27" fill="none" stroke="#000000" d="m333.44,497.64c14.97,18.74 44.91,18.74 59.88,0c-14.97,18.74 -44.91,18.74 -59.88,0z" />
 </g>
 </svg></pre>
 */
public class TimerTrigger extends Trigger {
    /**
     * Either of the two constructors may set this; the single-argument one may leave it null, and
     * clone() handles null.
     */
    private Timing timing;
	private boolean preserveEvents;

	/**
	 * The default is a periodic timer with a 10 second Duration. -1 is passed as it stands.
	 */
	public TimerTrigger() {
		timing = new PeriodicallyTimer("Periodically timer", -1, new Duration(10, TimeUnit.SECOND));
	}

	public TimerTrigger(Timing timing) {
		this.timing = timing;
	}

	@Override
	public TimerTrigger clone() {
		// A present timing is copied through its own clone(). If that throws
		// CloneNotSupportedException, the stack trace is printed and the copy is still returned.
		final TimerTrigger cloned = (TimerTrigger) super.clone();
		
		if (timing != null)
			try {
				cloned.timing = timing.clone();
				// preserveEvents is assigned only here, after a successful timing copy. Otherwise
				// it keeps the value super.clone() left.
				cloned.preserveEvents = preserveEvents;
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}

		return cloned;
	}

	////////////////////////////////////////////////////////////////////////////
	//                    GETTER and SETTER

	public Timing getTiming() {
		return timing;
	}

	public void setTiming(Timing timing) {
		this.timing = timing;
	}

    /**
     * A timer only fires inside the process; it never throws an event outward.
     */
    @Override
    public boolean isThrowingEvent() {
        return false;
    }

    /**
     * A fresh empty list on every call, so callers may fill it without affecting other calls.
     */
    @Override
    public List<Assignment> getDefaultAssignment(boolean wantInput) {
        return new ArrayList<>();
    }

	/**
	 * Timer triggers can be pinned, unlike SignalTrigger.
	 */
	@Override
	public boolean canBePinned () {
	    return true;
	}

    /** {@inheritDoc} */
    @Override
    public String getRoleName() {
        return ROLE_NAME;
    }


    /**
     * Evaluates to "TimerTrigger", so renaming the class changes the role name.
     */
    public static final String ROLE_NAME = TimerTrigger.class.getSimpleName();

	public boolean isPreserveEvents() {
		return preserveEvents;
	}

	/**
	 * Preserve events for late subscribed triggers.
	 * @param preserveEvents true if resend will be done
	 */
	public void setPreserveEvents(boolean preserveEvents) {
		this.preserveEvents = preserveEvents;
	}

}
