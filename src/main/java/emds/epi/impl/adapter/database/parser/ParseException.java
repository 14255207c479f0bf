package emds.epi.impl.adapter.database.parser;

/**
 * Thrown by {@link SelectAnalyzerV2} when a statement does not follow the select grammar; carries the position of the
 * offending token.
 */
public class ParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int line;
    private final int column;
    private final String tokenImage;

    public ParseException(String message, int line, int column, String tokenImage)
    {
        super(message + " at line " + line + ", column " + column + (tokenImage != null ? " (near \"" + tokenImage + "\")" : ""));
        this.line = line;
        this.column = column;
        this.tokenImage = tokenImage;
    }

    /**
     * @return line of the offending token, starting at 1
     */
    public int getLine()
    {
        return line;
    }

    /**
     * @return column of the offending token, starting at 1
     */
    public int getColumn()
    {
        return column;
    }
}
