// Stand-in for the JavaSysMon library, which no registry serves: only the members this project calls.
package com.jezhumble.javasysmon;

/**
 * Total and free bytes of a kind of memory.
 */
public class MemoryStats
{
    private final long freeBytes;
    private final long totalBytes;


    public MemoryStats(long freeBytes, long totalBytes)
    {
        this.freeBytes = freeBytes;
        this.totalBytes = totalBytes;
    }


    public long getFreeBytes()
    {
        return freeBytes;
    }


    public long getTotalBytes()
    {
        return totalBytes;
    }


    @Override
    public String toString()
    {
        return "total: " + totalBytes + " free: " + freeBytes;
    }
}
