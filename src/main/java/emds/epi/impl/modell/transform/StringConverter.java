/*
 * Converter kind that receives an element's whole text and writes its replacement.
 */
package emds.epi.impl.modell.transform;

import java.io.Writer;

public interface StringConverter extends ScenarioElementConverter {
    void transform(String content,
                   Writer writer,
                   ScenarioTransformer transformer) throws Exception;
}
