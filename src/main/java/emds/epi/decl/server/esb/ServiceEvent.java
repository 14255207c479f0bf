/*
 * Pairs a ServiceSignal with its VariableContainer parameters, a signal category and an optional
 * topic name. EnterpriseServiceRegistry publishes this type, and AbonementObserver.onEventReceived
 * receives it.
 */
package emds.epi.decl.server.esb;

import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.esb.EsbHelper;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Signal + Daten
 */
public class ServiceEvent implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private ServiceSignal serviceSignal;
    private VariableContainer parameters;
    private QName signalCategory;
    private QName topicName;

    /**
     * Both shorter constructors set the category to EsbHelper.ESB_SIGNAL and leave topicName null;
     * only the four-argument constructor sets a topic.
     */
    public ServiceEvent() {
        this(null, null, EsbHelper.ESB_SIGNAL, null);
    }

    public ServiceEvent(ServiceSignal signal, VariableContainer params) {
        this(signal, params, EsbHelper.ESB_SIGNAL,null);
    }

    public ServiceEvent(ServiceSignal serviceEvent, VariableContainer params, QName signalCategory, QName topicName) {
        this.serviceSignal = serviceEvent;
        this.parameters = params;
        this.signalCategory = signalCategory;
        this.topicName = topicName;
    }

    public VariableContainer getParameters() {
        return parameters;
    }

    public void setParameters(VariableContainer parameters) {
        this.parameters = parameters;
    }


    public ServiceSignal getServiceSignal() {
        return serviceSignal;
    }

    public void setServiceSignal(ServiceSignal serviceSignal) {
        this.serviceSignal = serviceSignal;
    }

    public QName getSignalCategory() {
        return signalCategory;
    }

    public void setSignalCategory(QName signalCategory) {
        this.signalCategory = signalCategory;
    }

    /**
     * Object.clone makes a shallow copy: the clone shares the same ServiceSignal and
     * VariableContainer instances, so changing the contents of either one shows in both events.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public QName getTopicName() {
        return topicName;
    }
}
