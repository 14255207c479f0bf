/*
 * Implements the sample interface by printing the received arguments to standard error or by
 * joining strings; Tester calls it through the analyzed test operation.
 */
package emds.webservice.test;

import java.util.List;

public class TestImpl implements SimpleTest
{
	@Override
	public void test(String hallo, List<String> best, TestClass testclass)
	{
		// hallo may be null, but best, testclass and testclass.getB() must not be, because the
		// loops and the getA call dereference them.
		System.err.println(hallo);
		for (String string : best)
		{
			System.err.println(string);
		}
		System.err.println(testclass.getA());
		for (String string : testclass.getB())
		{
			System.err.println(string);
		}
	}
        
        @Override
        public void testa(List<TestClass> test) {
            
        }
        
        @Override
        public void testb(List<String> test) {
            
        }

    @Override
    public String helloArray(String[] test) {
        // Joins the entries in array order, so {"a","b"} gives "ab"; an array with no elements
        // leaves the result unchanged.
        String result="";
        for(String data : test) {
            result+=data;
        }
        return result;
    }

    @Override
    public String helloServer(String test) {
        return "Heello fro mserver "+test;
    }

    @Override
    public String helloServer2(String test, int a, long b, short c) {
        return null;
    }
}
