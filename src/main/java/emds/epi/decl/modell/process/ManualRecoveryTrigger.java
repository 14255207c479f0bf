/*
 * Trigger role for manual recovery. It is always a throwing event, can never be pinned and has no
 * default assignments; its role name is the simple class name.
 */
package emds.epi.decl.modell.process;

import java.util.ArrayList;
import java.util.List;

public class ManualRecoveryTrigger extends Trigger
{
	
	@Override
	public List<Assignment> getDefaultAssignment(boolean wantInput)
	{
		return new ArrayList<Assignment>();
	}
	

	@Override
	public boolean isThrowingEvent()
	{
		return true;
	}
	
	@Override
	public boolean canBePinned()
	{
		return false;
	}

	public static final String ROLE_NAME = ManualRecoveryTrigger.class.getSimpleName();

	@Override
	public String getRoleName()
	{
		return ROLE_NAME;
	}
}
