package emds.epi.decl.common;

/**
 * Quality of service of messages and work: volatile (kept in memory) or persistent (stored so
 * that it survives a restart). The order of the constants is part of the cell protocol.
 */
public enum QualityOfService
{
    VOLATILE,
    PERSISTENT,
    UNDEFINED
}
