package emds.webservice.type;

import emds.util.swing.ProgressIndicator;
import emds.webservice.factory.WSException;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Handling of an Java type to create a WSType
 * 
 */
public interface TypeHandler {

    /**
     * Checks if the handler is able to handle a java type.
     * @param javaType Java type
     * @param config Analyzer configuration
     * @return True, if the type could be handled, otherwise False.
     */
    boolean isApplicable(Type javaType, AnalyzerConfig config);

    /**
     * Creates a new WSType out of the java type
     * @param uri Unique reference uri of the type.
     * @param typeContext Type contect of all type.
     * @param javaType Java type. This type has to be handled.
     * @param ownerType Type of the embedded type.
     * @param config Configuration of the type analyzer
     * @return The new WSType to use within the wsdl
     * @throws WSException if something goes wrong
     */
    WSType createType(String uri, Map<String, ClassType> typeContext, Type javaType,
            Type ownerType, ProgressIndicator progressIndicator, AnalyzerConfig config)
            throws WSException;

}
