package emds.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayHelper
{
    /**
     * resize an array
     * 
     * @param pos position
     * @param data referenced array of data
     * @return array
     */
    public static int[] checkAndResize(int pos, int[] data)
    {
        int dlen = data.length;
        if (dlen > pos)
        {
            return data;
        }
        for (dlen = Math.max(dlen, 1); dlen <= pos; dlen *= 2) ;
        int[] newData = new int[dlen];
        for (int i = 0; i < data.length; i++)
        {
            newData[i] = data[i];
        }
        return newData;
    }


    /**
     * resize an array
     * 
     * @param pos position
     * @param data referenced array of data
     * @return array
     */
    public static long[] checkAndResize(int pos, long[] data)
    {
        int dlen = data.length;
        if (dlen > pos)
        {
            return data;
        }
        for (dlen = Math.max(dlen, 1); dlen <= pos; dlen *= 2) ;
        long[] newData = new long[dlen];
        for (int i = 0; i < data.length; i++)
        {
            newData[i] = data[i];
        }
        return newData;
    }


    /**
     * resize an array
     * 
     * @param pos position
     * @param data referenced array of data
     * @return array
     */
    public static short[] checkAndResize(int pos, short[] data)
    {
        int dlen = data.length;
        if (dlen > pos)
        {
            return data;
        }
        for (dlen = Math.max(dlen, 1); dlen <= pos; dlen *= 2) ;
        short[] newData = new short[dlen];
        for (int i = 0; i < data.length; i++)
        {
            newData[i] = data[i];
        }
        return newData;
    }


    /**
     * compare two arrays and return common elements
     * 
     * @param array1 first array
     * @param array2 second array
     * @return array of common elements
     */
    public static String[] intersectArrays(String[] array1, String[] array2)
    {
        // array1 in eine veraenderbare Liste kopieren
        List<String> list1 = new ArrayList<String>(array1.length);

        for (int index = 0; index < array1.length; index++)
        {
            list1.add(array1[index]);
        }

        // array2 als Liste
        List<String> list2 = Arrays.asList(array2);

        list1.retainAll(list2);

        return list1.toArray(new String[list1.size()]);
    }


    /**
     * concatenate two arrays
     * 
     * @param result result
     * @param array1 input array 1
     * @param array2 input array 2
     */
    public static <T> void appendArrays(T[] result, T[] array1, T[] array2)
    {
        int targetIdx = 0;
        for (targetIdx = 0; targetIdx < array1.length; targetIdx++)
        {
            result[targetIdx] = array1[targetIdx];
        }

        int sourceIdx = 0;
        while (targetIdx < result.length)
        {
            result[targetIdx++] = array2[sourceIdx++];
        }
    }


    /**
     * concatenate three arrays
     * 
     * @param result result
     * @param array1 input array 1
     * @param array2 input array 2
     * @param array3 input array 3
     */
    public static <T> void appendArrays(T[] result, T[] array1, T[] array2, T[] array3)
    {
        int targetIdx = 0;
        int maxIndex = array1.length;

        for (; targetIdx < maxIndex; targetIdx++)
        {
            result[targetIdx] = array1[targetIdx];
        }

        int sourceIdx = 0;
        maxIndex += array2.length;

        while (targetIdx < maxIndex)
        {
            result[targetIdx++] = array2[sourceIdx++];
        }

        sourceIdx = 0;
        maxIndex = result.length;

        while (targetIdx < maxIndex)
        {
            result[targetIdx++] = array3[sourceIdx++];
        }
    }
}
