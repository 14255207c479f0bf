package emds.epi.decl.server.cellcom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of the messages exchanged between the cell nodes: the command and the routing data;
 * subclasses write and read their own content.
 */
public abstract class CellMessageBase implements CellMessage
{
    private final String command;

    private String messageIdentifier;

    private String targetNode;

    private String sourceNode;

    private int hopCount;

    public CellMessageBase(String command)
    {
        this.command = command;
    }

    public String getCommand()
    {
        return command;
    }

    public String getMessageIdentifier()
    {
        return messageIdentifier;
    }

    public void setMessageIdentifier(String messageIdentifier)
    {
        this.messageIdentifier = messageIdentifier;
    }

    public String getTargetNode()
    {
        return targetNode;
    }

    public void setTargetNode(String targetNode)
    {
        this.targetNode = targetNode;
    }

    public String getSourceNode()
    {
        return sourceNode;
    }

    public void setSourceNode(String sourceNode)
    {
        this.sourceNode = sourceNode;
    }

    public int getHopCount()
    {
        return hopCount;
    }

    public void setHopCount(int hopCount)
    {
        this.hopCount = hopCount;
    }

    /**
     * Writes the content of the message.
     */
    public abstract void saveTo(DataOutputStream out, int protocollVersion) throws IOException;

    /**
     * Reads the content of the message.
     */
    public abstract void readFrom(DataInputStream in, int protocollVersion) throws IOException;
}
