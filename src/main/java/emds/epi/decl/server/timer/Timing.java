package emds.epi.decl.server.timer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Base of the timer descriptions (absolute, periodic, delayed): a description and an optional
 * constraint such as {@link MonthlyConstraint}.
 */
public abstract class Timing implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private String description;

    private TimingConstraint constraint;

    public Timing(String description)
    {
        this.description = description;
    }

    /**
     * Does a deep clone, the constraint included.
     */
    @Override
    public Timing clone() throws CloneNotSupportedException
    {
        Timing result = (Timing)super.clone();
        if (constraint != null)
        {
            result.constraint = constraint.clone();
        }
        return result;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public TimingConstraint getConstraint()
    {
        return constraint;
    }

    public void setConstraint(TimingConstraint constraint)
    {
        this.constraint = constraint;
    }

    /**
     * Formats the time of day (hours and minutes) of the calendar in its own time zone.
     */
    public String formatTime(Calendar time)
    {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(time.getTimeZone());
        return format.format(time.getTime());
    }

    /**
     * Returns a readable text of when the timer fires.
     */
    public abstract String getTimerText();

    /**
     * Validates the timing.
     *
     * @return null if the timing is valid, else the description of the problems
     */
    public String validate()
    {
        if (constraint instanceof MonthlyConstraint)
        {
            int day = ((MonthlyConstraint)constraint).getDayOfMonth();
            if (day < 1 || day > 31)
            {
                return "Day of month " + day + " is not between 1 and 31. ";
            }
        }
        return null;
    }
}
