/*
 * Serializable bean holding a char array and a string list, each read and replaced whole through
 * getters and setters that share the caller's objects.
 */
package emds.webservice.test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Sample parameter bean of the web service test interface.
 */
public class TestClass implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both fields start empty rather than null, though a setter may still store null.
     */
    private char[] a = new char[0];
    private List<String> b = new ArrayList<String>();


    public char[] getA()
    {
        return a;
    }


    public void setA(char[] a)
    {
        this.a = a;
    }


    public List<String> getB()
    {
        return b;
    }


    public void setB(List<String> b)
    {
        this.b = b;
    }
}
