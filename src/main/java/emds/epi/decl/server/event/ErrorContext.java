/*
 * Serializable, cloneable bean that carries the details of a reported error: exception type, the
 * action under way, the message, the class, method, file and line where it was thrown, and the
 * stack trace as text. It has no logic beyond accessors, a shallow clone and a one-line toString.
 * Because every field is a primitive or a String, a clone shares no mutable state with the
 * original.
 */
package emds.epi.decl.server.event;

import java.io.Serializable;

/**
 * Describes the error an event reports: exception type and message, the place it was thrown
 * and its stack trace.
 */
public class ErrorContext implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private long id;

    private String exceptionType;

    private String errorAction;

    private String errorMessage;

    private String className;

    private String method;

    private String fileName;

    private int line;

    private String stackTrace;

    public ErrorContext()
    {
    }

    @Override
    public ErrorContext clone()
    {
        try
        {
            // Object.clone copies every field, which fully duplicates this object because Strings
            // are immutable.
            return (ErrorContext)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so this path is not expected; it rethrows as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    public String getExceptionType()
    {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType)
    {
        this.exceptionType = exceptionType;
    }

    public String getErrorAction()
    {
        return errorAction;
    }

    public void setErrorAction(String errorAction)
    {
        this.errorAction = errorAction;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public int getLine()
    {
        return line;
    }

    public void setLine(int line)
    {
        this.line = line;
    }

    public String getStackTrace()
    {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace)
    {
        this.stackTrace = stackTrace;
    }

    @Override
    public String toString()
    {
        // Null fields print as "null": type "IOException", action "send" and message "timeout"
        // give "IOException in send: timeout".
        return exceptionType + " in " + errorAction + ": " + errorMessage;
    }
}
