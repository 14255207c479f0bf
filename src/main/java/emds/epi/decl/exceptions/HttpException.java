/*
 * Wraps an HTTP status code in a framework exception. The constructors either derive the message
 * from the status code or HTTPStatus value, or take an explicit reason. getStatusCode returns the
 * stored code, and toString writes out code, message and cause.
 */
package emds.epi.decl.exceptions;

import emds.epi.decl.modell.wadl.HTTPStatus;

/**
 * An exception indicating that a technical instance in the area of the wadl urns has been identified. There
 * will be always a correspondent http status.
 * 
 *
 */
public class HttpException extends EpiBaseException
{
    private static final long serialVersionUID = 1L;
    private int statusCode;
    
    public HttpException(int statusCode)
    {
        // The message text is looked up from the numeric code rather than supplied by the caller.
        super(HTTPStatus.lookupMessage(statusCode));
        this.statusCode = statusCode;
    }
    
    public HttpException(HTTPStatus status)
    {
    	super(status.getMessage());
    	this.statusCode = status.getCode();
    }
    
    public HttpException(int status, String reason)
    {
        super(reason);
        this.statusCode = status;
    }
    
    /**
     * Only subclasses and this package can attach a cause.
     */
    protected HttpException(int status, String reason, Throwable cause)
    {
        super(reason, cause);
        this.statusCode = status;
    }

    /**
     * Every instance reports false, so the action is never marked as repeatable.
     */
    public boolean canRepeatAction()
    {
        return false;
    }
    
    /**
     * Getter for the status code
     * 
     * @return
     */
    public int getStatusCode()
    {
        return statusCode;
    }
    
    /**
     * For example, new HttpException(404, "gone") with no cause renders as
     * "HttpException(404,gone)".
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(200);
        
        builder.append("HttpException(");
        builder.append(this.statusCode);
        if (this.getMessage() != null)
        {
            builder.append(',');
            builder.append(this.getMessage());
        }
        if (this.getCause() != null)
        {
            builder.append(',');
            builder.append(this.getCause());
        }
        builder.append(')');
        
        return builder.toString();
    }
    
}
