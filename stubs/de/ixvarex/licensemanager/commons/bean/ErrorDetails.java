// Stand-in for the maker's licence client, which no registry serves: it never grants a session.
package de.ixvarex.licensemanager.commons.bean;

import java.io.Serializable;

/**
 * An error the licence client reports to its observer: error code and message.
 */
public class ErrorDetails implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int code;
    private final String message;


    public ErrorDetails(int code, String message)
    {
        this.code = code;
        this.message = message;
    }


    /** @return the code, one of the LMErrors codes */
    public int getCode()
    {
        return code;
    }


    public String getMessage()
    {
        return message;
    }


    @Override
    public String toString()
    {
        return code + ": " + message;
    }
}
