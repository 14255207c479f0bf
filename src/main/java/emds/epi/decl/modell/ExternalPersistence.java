package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface defines methods to import/export a scenario element in an external format.
 */
public interface ExternalPersistence {

    /**
     * This command writes this resource to the output stream.
     *
     * @param out the output stream.
     * @throws emds.epi.decl.exceptions.EpiBaseException EpiBase exception.
     * @throws java.io.IOException Export problems.
     */
    void writeToExternal(OutputStream out) throws EpiBaseException, IOException;

    /**
     * This command reads the content from the input stream.
     *
     * @param in the input stream.
     * @throws emds.epi.decl.exceptions.EpiBaseException EpiBase exception.
     * @throws java.io.IOException Import problems.
     */
    void readFromExternal(InputStream in) throws EpiBaseException, IOException;
}
