/*
 * Declares three operations over nested collection types and ContainerClass, each annotated with a
 * MethodDeclaration listing its parameter names in declaration order.
 */
package emds.webservice.type.test;

import java.util.List;
import java.util.Map;

import sofxt.framework.api.MethodDeclaration;

public interface MyTestInterface {
    @MethodDeclaration(parameterNames={"stringParams"})
    List<Map<String,String>> methodA(List<Map<String,String>> stringParams);

    @MethodDeclaration(parameterNames={"stringParams"})
    Map<String,List<String>> methodB(Map<String,List<String>> stringParams);

    @MethodDeclaration(parameterNames={"test"})
    ContainerClass withClass(ContainerClass test);
}
