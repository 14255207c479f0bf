package emds.epi.decl.exceptions;

/**
 * A syntax error in a parsed text (expression, script, schema, mapping code). Where the position is known the
 * message starts with it, in the form "File f, Line l, Column c: text" that the compilers' messages use too, so
 * that callers can read the position back from the message.
 */
public class SyntaxException extends EpiBaseException
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates a syntax error without position.
     *
     * @param message the description of the error
     */
    public SyntaxException(String message)
    {
        super(message);
    }

    /**
     * Creates a syntax error at a line and column.
     *
     * @param message the description of the error
     * @param line the line number, starting with 1
     * @param column the column number, starting with 1
     */
    public SyntaxException(String message, int line, int column)
    {
        super(position(null, line, column, null) + ": " + message);
    }

    /**
     * Creates a syntax error at a line and column of a file.
     *
     * @param message the description of the error
     * @param fileName the name of the file, may be null
     * @param line the line number, starting with 1
     * @param column the column number, starting with 1
     */
    public SyntaxException(String message, String fileName, int line, int column)
    {
        super(position(fileName, line, column, null) + ": " + message);
    }

    /**
     * Creates a syntax error at a line and column of a procedure.
     *
     * @param message the description of the error
     * @param line the line number within the procedure, starting with 1
     * @param column the column number, starting with 1
     * @param procedure the name of the procedure, may be null
     */
    public SyntaxException(String message, int line, int column, String procedure)
    {
        super(position(null, line, column, procedure) + ": " + message);
    }

    /**
     * Creates a syntax error in a line of a file, caused by the exception of an underlying parser, whose message
     * is appended.
     *
     * @param message the description of the error
     * @param fileName the name of the file, may be null
     * @param line the line number, starting with 1
     * @param cause the exception of the underlying parser
     */
    public SyntaxException(String message, String fileName, int line, Throwable cause)
    {
        super(position(fileName, line, -1, null) + ": " + message
            + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
    }

    /**
     * Builds the position text.
     *
     * @param fileName the file name or null
     * @param line the line number
     * @param column the column number or a negative number if unknown
     * @param procedure the procedure name or null
     * @return the position text
     */
    private static String position(String fileName, int line, int column, String procedure)
    {
        StringBuilder builder = new StringBuilder(60);
        if (fileName != null)
        {
            builder.append("File ").append(fileName).append(", ");
        }
        builder.append("Line ").append(line);
        if (column >= 0)
        {
            builder.append(", Column ").append(column);
        }
        if (procedure != null)
        {
            builder.append(" in ").append(procedure);
        }
        return builder.toString();
    }

    @Override
    public boolean canRepeatAction()
    {
        return false;
    }
}
