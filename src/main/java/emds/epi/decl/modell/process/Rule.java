/*
 * A Trigger that is never a throwing event and can never be pinned. It returns a fresh empty
 * default assignment list for both input and output, and uses its simple class name as role name.
 */
package emds.epi.decl.modell.process;

import java.util.ArrayList;
import java.util.List;

public class Rule extends Trigger
{
    public Rule()
    {
    }

    @Override
    public boolean isThrowingEvent()
    {
        return false;
    }

    @Override
    public List<Assignment> getDefaultAssignment( boolean wantInput )
    {
        return new ArrayList<Assignment>();
    }

    @Override
    public boolean canBePinned()
    {
        return false;
    }
    
    public static final String ROLE_NAME = Rule.class.getSimpleName();
    @Override
    public String getRoleName()
    {
        return ROLE_NAME;
    }
}
