package emds.epi.decl.common;

/**
 * A number of easy to apply priorities that can be used for fine grained 
 * ontrol of some CPU intensive tasks
 * 
 *
 */
public enum SchedulePriority 
{
    /**
     * Declared low to high, so ordinal order matches priority order.
     */
    LOW,
    NORMAL,
    HIGH
}
