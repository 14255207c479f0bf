package emds.util;

import emds.epi.impl.util.Base64;

import java.io.Serializable;
import java.util.Arrays;

public class Base64Binary implements Serializable
{
    static final long serialVersionUID = 1L;

    private byte[] bytes;


    /**
     * Construct an empty Base64Binary object.
     */
    public Base64Binary()
    {
        this.bytes = new byte[0];
    }


    /**
     * Construct a Base64Binary object wrapping an array of bytes.
     * 
     * @param bytes Wrapped array of bytes.
     */
    public Base64Binary(byte[] bytes)
    {
        // Keeps the caller's array without copying, so later changes to it show in this object.
        this.bytes = bytes;
    }


    /**
     * Obtain the wrapped array of bytes.
     * 
     * @return Array of bytes.
     */
    public byte[] getContentBytes()
    {
        // Returns the internal array itself; writing to it changes this object, its equality and
        // its hash code.
        return bytes;
    }


    /**
     * Obtain a Base 64 encoded string representation of the wrapped array of bytes.
     * 
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
        return Base64.encodeBytes(bytes);
    }


    /**
     * Obtain length of the wrapped array of bytes.
     * 
     * @return Length. bytes.length.
     */
    public int getLength()
    {
        return bytes.length;
    }


    /**
     * Equality by content, matching hashCode below.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Base64Binary)
        {
            Base64Binary other = (Base64Binary)obj;
            return Arrays.equals(this.bytes, other.bytes);
        }
        else
        {
            return false;
        }
    }


    @Override
    public int hashCode()
    {
        return Arrays.hashCode(this.bytes);
    }
}
