/*
 * Extends ElementContext with the ID, name and type of the process activity that did the work. It
 * adds these to both renderings by overriding getDescription and the appendDetails hook, so
 * getFullDescription and toString pick up the activity with no further change.
 */
package emds.epi.decl.server.event;

/**
 * Element context of a process, with the activity of the process that processed the work.
 */
public class ProcessContext extends ElementContext
{
    private static final long serialVersionUID = 1L;

    private String activityID;

    private String activityName;

    private String activityType;

    public ProcessContext()
    {
    }

    @Override
    public ProcessContext clone()
    {
        // The cast holds because ElementContext.clone uses Object.clone, which keeps the runtime
        // class; the three added String fields are copied with the rest.
        return (ProcessContext)super.clone();
    }

    @Override
    public String getDescription()
    {
        // Only activityName decides the suffix: "Process Order, activity Check" when it is set,
        // the plain element summary when it is not, even if an activity ID is set.
        if (activityName == null)
        {
            return super.getDescription();
        }
        return super.getDescription() + ", activity " + activityName;
    }

    @Override
    protected void appendDetails(StringBuilder info)
    {
        super.appendDetails(info);
        // Either the name or the ID is enough to print the line, and the missing one shows as
        // "null": name "Check", ID "a7", type "Task" gives "Activity  : Check [a7] (Task)".
        if (activityName != null || activityID != null)
        {
            info.append("  Activity  : ").append(activityName).append(" [").append(activityID).append("]");
            if (activityType != null)
            {
                info.append(" (").append(activityType).append(")");
            }
            info.append("\n");
        }
    }

    public String getActivityID()
    {
        return activityID;
    }

    public void setActivityID(String activityID)
    {
        this.activityID = activityID;
    }

    public String getActivityName()
    {
        return activityName;
    }

    public void setActivityName(String activityName)
    {
        this.activityName = activityName;
    }

    public String getActivityType()
    {
        return activityType;
    }

    public void setActivityType(String activityType)
    {
        this.activityType = activityType;
    }
}
