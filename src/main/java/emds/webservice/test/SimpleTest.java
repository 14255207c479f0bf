/*
 * Declares a small sample service whose methods take strings, string and object lists, arrays,
 * primitives and a nested object; Tester hands this interface to WSServiceAnalyzer to build
 * service operations.
 */
package emds.webservice.test;

import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

public interface SimpleTest
{
	/**
	 * The annotation lists the parameter names as one comma-separated string, in the same order as
	 * the parameters.
	 */
	@ExportServiceMethod(parameterNames="hallo,best,testclass")
	void test(String hallo, List<String> best, TestClass testclass);
        
        void testa(List<TestClass> test);
        
        void testb(List<String> test);

        String helloServer(String test);
        
        String helloServer2(String test, int a, long b, short c);
        
        String helloArray(String[] test);
}
