package emds.mapping.proc;

/**
 * A position within the user's mapping script; the script reader {@link emds.util.SourcePos} with the
 * line number under the name the code builder uses.
 */
public class SourcePos extends emds.util.SourcePos
{
    public SourcePos(String source, int linenr)
    {
        super(source, linenr);
    }


    /**
     * @return the line number (same as {@link #getLine()})
     */
    public int getLineNr()
    {
        return getLine();
    }
}
