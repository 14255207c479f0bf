/*
 * Serializable bean of general server facts: product version and release, application server, Java
 * version and class path, operating system and host details, JVM and system memory figures, start
 * time and up time. Every field is set and read only through its plain getter and setter after the
 * no-argument constructor. No value is measured, converted or checked here, so whoever fills the
 * bean decides the units and formats. Unset strings and the unset start time stay null, and unset
 * numbers stay 0.
 */
package emds.epi.decl.server.state.data;

import java.io.Serializable;
import java.util.Date;

/**
 * General information about the server: versions, JVM, operating system, memory and up time.
 */
public class ServerInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Version and release are kept as free text; nothing here parses or compares them.
     */
    private String orchestraVersion;
    private String releaseDate;
    private String applicationServer;
    private String javaVersion;
    /**
     * Held as one string, with no splitting into entries.
     */
    private String classPath;
    private String operatingSystem;
    private String computerName;
    /**
     * Kept as a String rather than a number, so a caller has to parse it before doing arithmetic.
     */
    private String numberOfProcessors;
    private String processorIdentifier;
    private String userDomain;
    private String userName;
    /**
     * All four memory figures are longs with no unit fixed by this class. The used value is not
     * derived from max, and system free is not derived from system max, so each must be set on its
     * own.
     */
    private long jvmMaxMemory;
    private long jvmUsedMemory;
    private long systemMaxMemory;
    private long systemFreeMemory;
    /**
     * The start time is an object reference, while upTime is a plain long; neither is computed
     * from the other here, so both must be set consistently by the caller.
     */
    private Date startTime;
    private long upTime;

    public ServerInfo()
    {
    }

    public String getOrchestraVersion()
    {
        return orchestraVersion;
    }

    public void setOrchestraVersion(String orchestraVersion)
    {
        this.orchestraVersion = orchestraVersion;
    }

    public String getReleaseDate()
    {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate)
    {
        this.releaseDate = releaseDate;
    }

    public String getApplicationServer()
    {
        return applicationServer;
    }

    public void setApplicationServer(String applicationServer)
    {
        this.applicationServer = applicationServer;
    }

    public String getJavaVersion()
    {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion)
    {
        this.javaVersion = javaVersion;
    }

    public String getClassPath()
    {
        return classPath;
    }

    public void setClassPath(String classPath)
    {
        this.classPath = classPath;
    }

    public String getOperatingSystem()
    {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem)
    {
        this.operatingSystem = operatingSystem;
    }

    public String getComputerName()
    {
        return computerName;
    }

    public void setComputerName(String computerName)
    {
        this.computerName = computerName;
    }

    public String getNumberOfProcessors()
    {
        return numberOfProcessors;
    }

    public void setNumberOfProcessors(String numberOfProcessors)
    {
        this.numberOfProcessors = numberOfProcessors;
    }

    public String getProcessorIdentifier()
    {
        return processorIdentifier;
    }

    public void setProcessorIdentifier(String processorIdentifier)
    {
        this.processorIdentifier = processorIdentifier;
    }

    public String getUserDomain()
    {
        return userDomain;
    }

    public void setUserDomain(String userDomain)
    {
        this.userDomain = userDomain;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public long getJvmMaxMemory()
    {
        return jvmMaxMemory;
    }

    public void setJvmMaxMemory(long jvmMaxMemory)
    {
        this.jvmMaxMemory = jvmMaxMemory;
    }

    public long getJvmUsedMemory()
    {
        return jvmUsedMemory;
    }

    public void setJvmUsedMemory(long jvmUsedMemory)
    {
        this.jvmUsedMemory = jvmUsedMemory;
    }

    public long getSystemMaxMemory()
    {
        return systemMaxMemory;
    }

    public void setSystemMaxMemory(long systemMaxMemory)
    {
        this.systemMaxMemory = systemMaxMemory;
    }

    public long getSystemFreeMemory()
    {
        return systemFreeMemory;
    }

    public void setSystemFreeMemory(long systemFreeMemory)
    {
        this.systemFreeMemory = systemFreeMemory;
    }

    /**
     * Returns the stored Date object itself, so changing it changes this bean.
     */
    public Date getStartTime()
    {
        return startTime;
    }

    /**
     * Keeps the caller's Date reference without copying it.
     */
    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    public long getUpTime()
    {
        return upTime;
    }

    public void setUpTime(long upTime)
    {
        this.upTime = upTime;
    }
}
