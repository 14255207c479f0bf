/*
 * Implements each MyTestInterface method as an identity function, so every call returns exactly
 * the argument it was given.
 */
package emds.webservice.type.test;

import java.util.List;
import java.util.Map;

public class MyTestClass implements MyTestInterface {

    @Override
    public List<Map<String, String>> methodA(List<Map<String, String>> stringParams) {
        return stringParams;
    }

    @Override
    public Map<String, List<String>> methodB(Map<String, List<String>> stringParams) {
        return stringParams;
    }

    @Override
    public ContainerClass withClass(ContainerClass test) {
        return test;
    }
}
