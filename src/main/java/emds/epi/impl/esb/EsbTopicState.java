package emds.epi.impl.esb;

import java.io.Serializable;

/**
 * State of a topic of the enterprise service bus: its settings and whether it or its receivers
 * are paused.
 */
public class EsbTopicState implements Serializable
{
    private static final long serialVersionUID = 1L;

    public EsbTopicState()
    {
    }
}
