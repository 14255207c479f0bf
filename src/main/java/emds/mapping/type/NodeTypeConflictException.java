package emds.mapping.type;

import emds.util.ReloadStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when a node replacement is not possible without the danger of data loss.
 * The user will be offered a set of alternatives.
 */
public class NodeTypeConflictException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private Object[] options;
    private AttributeDef oldDef;

    /**
     * General constructor where no options are available.
     * @param message A String describing the error
     * @param oldDef The old type definition being replaced
     */
    NodeTypeConflictException(String message, AttributeDef oldDef)
    {
        super(message);
        this.oldDef = oldDef;
        // Options are never null; an empty array means no alternatives.
        this.options = new Object[0];
    }

    /**
     * Constructor, provided with a set of alternative options.
     * @param message A String describing the error
     * @param oldDef The old type definition being replaced
     * @param replacements The replacement candidates; only new ones become options
     */
    NodeTypeConflictException(String message, AttributeDef oldDef, List<TypeReplacementNode> replacements)
    {
        super(message);
        this.oldDef = oldDef;

        // Only replacements with status NEW become options, in list order.
        ArrayList<XMLElementDef> result = new ArrayList<XMLElementDef>(replacements.size());
        for (TypeReplacementNode replacement : replacements)
        {
            if (replacement.getStatus() == ReloadStatus.NEW)
                result.add(replacement.getNewDef());
        }
        // toArray yields Object[]; callers cast the elements to XMLElementDef.
        this.options = result.toArray();
    }

    /**
     * Gets the alternative choices for the replacements of elements.
     * @return An array of XMLElementDef containing all the alternatives
     */
    public Object[] getOptions()
    {
        // Returns the internal array, not a copy.
        return options;
    }

    /**
     * Gets the type definition which is being changed.
     * @return This attribute def should be changed in order to make a replacement of the mapped type definition.
     */
    public AttributeDef getOldDef()
    {
        return oldDef;
    }

}
