package emds.epi.decl.server.timer;

/**
 * Constraint of a timing to one day of the month.
 */
public class MonthlyConstraint extends TimingConstraint
{
    private static final long serialVersionUID = 1L;

    /** Day of the month (1-31) the timer fires on. */
    private int dayOfMonth;

    public MonthlyConstraint()
    {
        this(1);
    }

    public MonthlyConstraint(int dayOfMonth)
    {
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public MonthlyConstraint clone() throws CloneNotSupportedException
    {
        return (MonthlyConstraint)super.clone();
    }

    public int getDayOfMonth()
    {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth)
    {
        this.dayOfMonth = dayOfMonth;
    }
}
