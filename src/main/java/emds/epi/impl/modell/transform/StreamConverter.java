package emds.epi.impl.modell.transform;

import emds.epi.decl.modell.ScenarioElementInfo;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * subclasses perform one x to y transformation (e.g. the conversion of a document class)
 */
public interface StreamConverter extends ScenarioElementConverter {
    /**
     * Reads the element's whole content from in and writes the replacement to out.
     */
    void transform(InputStream in,
                   OutputStream out,
                   ScenarioTransformer transformer,
                   ScenarioElementInfo<?> info) throws Exception;
}
