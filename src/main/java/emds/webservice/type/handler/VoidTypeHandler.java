/*
 * Maps the Java type void to a VoidType with no further analysis.
 */
package emds.webservice.type.handler;

import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.ClassType;
import emds.webservice.type.TypeHandler;
import emds.webservice.type.VoidType;
import emds.webservice.type.WSType;

import java.lang.reflect.Type;
import java.util.Map;

public class VoidTypeHandler implements TypeHandler {

    /**
     * Matches only the primitive void class, by equality. The wrapper class Void is a different
     * Class and does not match here.
     */
    public boolean isApplicable(Type javaType, AnalyzerConfig config) {
        return javaType.equals(void.class);
    }

    public WSType createType(String owningPath,
            Map<String, ClassType> typeContext,
            Type javaType,
            Type containerType,
            ProgressIndicator progressIndicator,
            AnalyzerConfig config) throws WSException {

        return new VoidType();
    }
}
