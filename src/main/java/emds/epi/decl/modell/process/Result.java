/*
 * Abstract Trigger whose subclasses must build a parameter list from a scenario and an activity.
 */
package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;
import emds.util.type.Parameter;

import java.util.List;

public abstract class Result extends Trigger
{
    public Result()
    {
    }

    @Override
    public abstract List<Parameter> getProperties( ProcessScenario processScenario, Activity flowObject );
}
