/*
 * Trigger for an intermediate event that cancels the activity it is attached to. It is not a
 * throwing event, supplies no default assignments, cannot be pinned, and uses its simple class
 * name as role name.
 */
package emds.epi.decl.modell.process;

import java.util.ArrayList;
import java.util.List;

/** 
 * Cancels the activity which the event is attached to.
 */
public class Cancel extends Trigger
{
    /** {@inheritDoc } */
    @Override
    public boolean isThrowingEvent()
    {
        return false;
    }
    
    /**{@inheritDoc} */
    @Override
    public List<Assignment> getDefaultAssignment(boolean wantInput)
    {
        return new ArrayList<Assignment>();
    }
    
    /**{@inheritDoc} */
    @Override
    public boolean canBePinned()
    {
        return false;
    }
    
    public final static String ROLE_NAME = Cancel.class.getSimpleName();
    /** {@inheritDoc} */
    @Override
    public String getRoleName()
    {
        return ROLE_NAME;
    }
    
}
