package emds.epi.impl.esb;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * State of a topic of the enterprise service bus: its settings and whether it or its receivers
 * are paused.
 */
public class EsbTopicState implements Serializable
{
    private static final long serialVersionUID = 1L;

    private QName topic;

    private String description;

    private boolean fifo;

    private boolean active;

    private boolean paused;

    private boolean receiverSuspended;

    public EsbTopicState()
    {
    }

    public EsbTopicState(QName topic, String description, boolean fifo, boolean active, boolean paused,
        boolean receiverSuspended)
    {
        this.topic = topic;
        this.description = description;
        this.fifo = fifo;
        this.active = active;
        this.paused = paused;
        this.receiverSuspended = receiverSuspended;
    }

    public QName getTopic()
    {
        return topic;
    }

    public void setTopic(QName topic)
    {
        this.topic = topic;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isFifo()
    {
        return fifo;
    }

    public void setFifo(boolean fifo)
    {
        this.fifo = fifo;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public boolean isReceiverSuspended()
    {
        return receiverSuspended;
    }

    public void setReceiverSuspended(boolean receiverSuspended)
    {
        this.receiverSuspended = receiverSuspended;
    }
}
