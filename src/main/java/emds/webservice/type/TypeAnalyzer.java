package emds.webservice.type;

import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.WSException;
import emds.webservice.type.handler.AnyTypeHandler;
import emds.webservice.type.handler.ArrayHandler;
import emds.webservice.type.handler.ClassHandler;
import emds.webservice.type.handler.EnumHandler;
import emds.webservice.type.handler.ExceptionHandler;
import emds.webservice.type.handler.ListSetHandler;
import emds.webservice.type.handler.MapHandler;
import emds.webservice.type.handler.SimpleTypeHandler;
import emds.webservice.type.handler.VoidTypeHandler;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Type analyzer for a java type. This Type analyzer analyze jav types and
 * translated them into WSTypes.
 * 
 */
public class TypeAnalyzer {

    /**
     * The first handler whose isApplicable matches wins, so a handler placed earlier takes
     * precedence over every later one for types both accept.
     */
    private static TypeHandler[] TYPE_HANDLER = new TypeHandler[] { new SimpleTypeHandler(),
            new EnumHandler(), new ListSetHandler(), new MapHandler(), new ArrayHandler(),
            new ExceptionHandler(), new AnyTypeHandler(), new ClassHandler(), new VoidTypeHandler() };

    /**
     * Analyzes a type and create a new Web service type out of it. The
     * information is retrieved using java reflection.
     * 
     * @param uri
     *            Unique reference uri of the type.
     * @param typeContext
     *            Type context which holds all types already created.
     * @param javaType
     *            Java type to analyze
     * @param ownerType
     *            Owner type
     * @param progressIndicator
     *            Progress indicator
     * @param config
     *            Configuration
     * @return Web service type
     * @throws WSException
     */
    public static WSType analyzeType(final String uri, final Map<String, ClassType> typeContext,
            Type javaType, Type ownerType, final ProgressIndicator progressIndicator,
            final AnalyzerConfig config) throws WSException {
        // typeContext is passed through to each handler so it can reuse types already created.
        for (TypeHandler handler : TYPE_HANDLER) {
            if (handler.isApplicable(javaType, config)) {
                return handler.createType(uri, typeContext, javaType, ownerType,
                        progressIndicator, config);
            }
        }

        // No handler accepted the type. javaType must be non-null for this message to be built.
        throw new WSException(javaType.toString() + " can't be used");
    }

}
