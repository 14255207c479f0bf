// Stand-in for the maker's licence client, which no registry serves: it never grants a session.
package de.ixvarex.licensemanager.commons.exception;

/**
 * Failure of a licence client call.
 */
public class LMException extends Exception
{
    private static final long serialVersionUID = 1L;
}
