/*
 * Holds one entry of a topic queue: an identifier, a numeric state, the carried ServiceEvent and
 * its creation date. All four are set once by the constructor and only read afterwards, since
 * there are no setters.
 */
package emds.epi.decl.server.esb;

import java.util.Date;

/**
 * Ein Eintrag in der Topicqueue
 *
 */
public class EsbTopicEntry {
    private int state;
    private String identifier;

    /**
     * ServiceSignal + Daten
     */
    private ServiceEvent serviceEvent;

    private Date createDate;


    public EsbTopicEntry(String identifier, int state, ServiceEvent serviceEvent, Date createDate) {
        this.identifier = identifier;
        this.state = state;
        this.serviceEvent = serviceEvent;
        // The Date is stored as passed, so later changes to that Date object show up in this
        // entry.
        this.createDate = createDate;
    }

    public int getState() {
        return state;
    }

    public ServiceEvent getServiceEvent() {
        return serviceEvent;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
