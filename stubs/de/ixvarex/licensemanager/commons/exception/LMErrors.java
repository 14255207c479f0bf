// Stand-in for the maker's licence client, which no registry serves: it never grants a session.
package de.ixvarex.licensemanager.commons.exception;

/**
 * Error codes of the licence client.
 */
public enum LMErrors
{
    /** the heartbeat channel to the licence manager cannot be written */
    CONN_HB_CHANNEL_NOT_WRITTABLE(1001),
    /** there is no active connection to a licence manager */
    CONN_NOT_ACTIVE(1002);

    private final int code;


    private LMErrors(int code)
    {
        this.code = code;
    }


    public int getCode()
    {
        return code;
    }
}
