/*
 * Read-only state of a topic: its name, a signal name, a description, a FIFO flag and an entry
 * count. EnterpriseServiceRegistry.getTopicQueueState returns this type.
 */
package emds.epi.decl.server.esb;

import javax.xml.namespace.QName;

public class TopicQueueState {
    private QName topic;
    private QName signal;
    private String description;
    private boolean fifo;
    private long topicSize;

    /**
     * The count argument is stored as topicSize and is read back through getTopicSize.
     */
    public TopicQueueState(QName topic, QName signal, String description, boolean fifo, long count) {
        this.topic = topic;
        this.signal = signal;
        this.description = description;
        this.fifo = fifo;
        this.topicSize = count;
    }

    public QName getTopic() {
        return topic;
    }

    public QName getSignal() {
        return signal;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFifo() {
        return fifo;
    }

    public long getTopicSize() {
        return topicSize;
    }
}
