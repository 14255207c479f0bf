// Stand-in for the JavaSysMon library, which no registry serves: only the members this project calls.
package com.jezhumble.javasysmon;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Operating system name and physical memory, read from the JDK's operating-system bean.
 */
public class JavaSysMon
{
    private final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();


    /** @return the name of the operating system */
    public String osName()
    {
        return os.getName();
    }


    /** @return total and free physical memory, or null when the JVM does not report them */
    public MemoryStats physical()
    {
        if (os instanceof com.sun.management.OperatingSystemMXBean)
        {
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
            return new MemoryStats(sunOs.getFreeMemorySize(), sunOs.getTotalMemorySize());
        }
        return null;
    }
}
