package emds.epi.impl.modell.transform;

import java.io.PrintWriter;

/**
 * A converter of one scenario element type from one scenario format version to the next, as
 * listed in the conversion history; the subinterfaces say how it reads the element
 * ({@link DOMTreeConverter}, {@link SAXConverter}, {@link StreamConverter}, {@link StringConverter}).
 * Implementations have a public no-argument constructor.
 */
public interface ScenarioElementConverter
{
    /**
     * Writes a one-line description of the conversion to the migration log.
     *
     * @param printWriter the log.
     */
    void logDescription(PrintWriter printWriter);
}
