/*
 * Trigger for an intermediate event that starts compensation. It is not a throwing event, has no
 * default assignments, cannot be pinned, and reports its simple class name as role name.
 */
package emds.epi.decl.modell.process;

import java.util.ArrayList;
import java.util.List;

/** 
 * Starts a compensation activity.
 */
public class Compensation extends Trigger
{
    /** {@inheritDoc } */
    @Override
    public boolean isThrowingEvent()
    {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public List<Assignment> getDefaultAssignment(boolean wantInput)
    {
        return new ArrayList<Assignment>();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean canBePinned()
    {
        return false;
    }
    
    public final static String ROLE_NAME = Compensation.class.getSimpleName();
    /** {@inheritDoc} */
    @Override
    public String getRoleName()
    {
        return ROLE_NAME;
    }

}
