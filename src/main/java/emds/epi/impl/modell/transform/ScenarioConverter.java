package emds.epi.impl.modell.transform;

import java.io.PrintWriter;

/**
 * A conversion step on the whole scenario, run before ("prepare") or after ("finish") the
 * element converters of one format version.
 * Implementations have a public no-argument constructor.
 */
public interface ScenarioConverter
{
    /**
     * Converts the scenario.
     *
     * @param transformer the running transformer (access to the scenario's elements).
     * @param printWriter the migration log.
     * @throws Exception if the scenario cannot be converted.
     */
    void transform(ScenarioTransformer transformer, PrintWriter printWriter) throws Exception;
}
