package emds.util.ssl;

/**
 * Transport security of a TCP connection: plain TCP or one of the SSL/TLS protocols.
 */
public enum SecurityProtocol
{
    /** plain TCP without transport security */
    TCP(null),
    /** SSL context of the JDK (negotiates the TLS versions the JDK enables) */
    SSL("SSL"),
    /** TLS, any version the JDK enables */
    TLS("TLS"),
    /** TLS 1.2 */
    TLSv1_2("TLSv1.2"),
    /** TLS 1.3 */
    TLSv1_3("TLSv1.3");

    private final String protocolName;

    private SecurityProtocol(String protocolName)
    {
        this.protocolName = protocolName;
    }

    /**
     * @return the protocol name for {@link javax.net.ssl.SSLContext#getInstance(String)}, or <code>null</code>
     *         for plain {@link #TCP}
     */
    public String getProtocolName()
    {
        return protocolName;
    }
}
