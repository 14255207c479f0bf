package emds.epi.decl.server.esb;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.esb.monitor.data.ExportedServiceProvider;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.impl.esb.EsbTopicState;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Interne/externe Service Registry mit Eventing und Topics.
 *
 */
public interface EnterpriseServiceRegistry extends Service {
    /**
     * The name this service is looked up by. ExternalServiceRegistry defines its own separate
     * name.
     */
    String NAME = "EnterpriseServiceRegistry";
    /**
     * A QName with "*" as both namespace URI and local part. QName.equals ignores the prefix, so
     * any QName built from these two strings equals this constant.
     */
    QName ANY_NAME = new QName("*", "*");
    /**
     * A fixed port name value, compared as a plain string.
     */
    String ANONYMOUS_PORT = "Anonymous";

    List<BindingFactory> getBindingFactories();

    /**
     * Holt den Handler für den Endpoint
     *
     * @param serviceProvider Endpoint
     * @param portType        Porttyp
     * @return Service Handler
     * @throws TechnicalException
     */
    ServiceImplHandler getServiceHandler(Reference<ServiceProvider> serviceProvider, QName portType) throws TechnicalException;

    /**
     * Overload that takes the provider as a qualified name instead of a model reference.
     */
    ServiceImplHandler getServiceHandler(QName serviceProvider, QName portType) throws TechnicalException;


    /**
     * Liefert einen Client Proxy für eine Operation
     *
     * @param processVariable Service Deklaration
     * @param operation       Operation des PortTypes
     * @return Client proxy
     * @throws TechnicalException
     */
    ClientProxy getProxy(Reference<ServiceDeclaration> processVariable, String operation) throws TechnicalException;

    /**
     * Dient zur Serviceermittlung wenn bestimmte Services gesucht sind.
     *
     * @param serviceProvider Providername
     * @param portType        PortType
     * @param activeOnly      Nur aktive Services
     * @return liste an Handles zum Service
     * @throws TechnicalException
     */
    List<ServiceHandler> serviceInquiry(QName serviceProvider, QName portType, boolean activeOnly) throws TechnicalException;

    /**
     * Event Management um Topics zu abonnieren
     *
     * @param abonement Abonnement
     * @param observer  Observer
     */
    void registerAbonement(Abonement abonement, AbonementObserver observer) throws EpiBaseException;


    /**
     * The observer is identified by a QName, the same type AbonementObserver.getObserverHandle
     * returns, not by the observer object.
     */
    void removeAbonment(Abonement abonement, QName observerId) throws TechnicalException;

    /**
     * Prüft, ob für das Ereignis Observer registriert sind
     *
     * @param signal Ereignis
     * @return true==Es gibt einen Observer
     */
    public boolean hasAbonements(ServiceEvent signal);

    /**
     * Veröffentlicht ein Ereignis
     * @param signal event signal
     * @throws EpiBaseException exceptions
     */
    void publish(ServiceEvent signal) throws EpiBaseException;

    /**
     * Lokale Veröffentlichung
     * @param serviceEvent Ereigniss
     */
    void localPublish(ServiceEvent serviceEvent) throws EpiBaseException;


    /**
     * @param serviceEvent Ereigniss
     * @param sourceNode         Knoten
     * @param confirm
     * @throws EpiBaseException
     */
    void remotePublish(ServiceEvent serviceEvent, String sourceNode, boolean confirm) throws EpiBaseException;

    /**
     * Ereigniss wurde Remote empfangen
     * @param serviceEvent service event
     * @throws EpiBaseException base exception
     */
    void receivedRemoteEvent(ServiceEvent serviceEvent) throws EpiBaseException;
    /**
     * Registriert einen Service Handler
     *
     * @param serviceImplHandler Service Handler
     */
    void registerHandler(ServiceImplHandler serviceImplHandler);

    /**
     * Takes only the provider name. Unlike getServiceHandler, no port type is passed.
     */
    void removeHandler(QName serviceProvider);

    /**
     * Liefert die exportierten Services
     * @return Liste der exportierten Services
     */
    List<ExportedServiceProvider> getExportedServices();

    /**
     * Registriert einen Service Provider
     *
     * @param scenarioElementId Scenario element identifier
     * @param wsdlUrl           WSDL url
     * @param description       Beschreibung
     * @param processInfo       Prozessinfo
     */
    void registerServiceProvider(String scenarioElementId, String description, String wsdlUrl, String processInfo);


    /**
     * Counterpart of registerServiceProvider, keyed by the scenario element id given there.
     */
    void removeExternalServiceProviders(String activedScenarioElement);

    /**
     * Returns only exported services whose scenario element id is in the given list.
     */
    List<ExportedServiceProvider> getExportedServicesByScenarioIds(List<String> scenarioIds);

    /**
     * Bundles WSDL, name and description for one provider into a ServiceInfoRecord.
     */
    ServiceInfoRecord getServiceInfo(Reference<ServiceProvider> serviceProvider);

    /**
     * Query Topic
     */
    public boolean checkTopic(Abonement service, QName topic) throws TechnicalException;

    /**
     * Legt ein Topic an
     *
     * @param service     Abonnement
     * @param topicName   Name des Topics
     * @param topicFiFo   true=Ereignisse werden chronologisch verarbeitet
     * @param description Beschreibung
     * @param topicActive Topic aktiv
     * @throws EpiBaseException Allgemeiner Validierungs Fehler
     */
    public void createTopic(Abonement service, QName topicName, boolean topicFiFo, String description, boolean topicActive) throws EpiBaseException;

    /**
     * Takes the same parameters as createTopic but changes the settings of an existing topic.
     */
    public void updateTopic(Abonement service, QName topicName, boolean topicFiFo, String description, boolean topicActive) throws EpiBaseException;


    /**
     * Deletes by topic name alone. Unlike createTopic and updateTopic, no Abonement is required.
     */
    public void removeTopic(QName topicName) throws TechnicalException, EpiBaseException;

    /**
     * Abonniert ein Topic
     */
    public void subscribeToTopic(Abonement service, QName topicName, AbonementObserver consumer) throws EpiBaseException;

    /**
     * The receiver is removed by its QName id, while subscribeToTopic takes the observer object
     * itself.
     */
    public void unsubscribeFromTopic(Abonement service, QName topicName, QName eventReceiverId) throws EpiBaseException;

    /**
     * Paired with resumeTopic, and separate from suspending only the receiver.
     */
    public void pauseTopic(QName topicName) throws TechnicalException, EpiBaseException;

    void resumeTopic(QName topicName) throws EpiBaseException;


    /**
     * TopicReceiver suspendieren
     */
    public void suspendTopicReceiver(QName topicName) throws EpiBaseException;


    /**
     * TopicReceiver weiter machen
     */
    public void resumeTopicReceiver(QName topicName) throws EpiBaseException;

    /**
     * Returns the state of every topic known to the registry.
     */
    public List<EsbTopicState> getAllTopics() throws EpiBaseException;

    /**
     * Snapshot of one topic: signal, description, FIFO flag and entry count.
     */
    public TopicQueueState getTopicQueueState(QName topicName) throws EpiBaseException;

    /**
     * Reads entries starting at pos. The result carries pos back together with maxSize.
     */
    public EsbTopicEntryResult getTopicQueue(QName topicName, int pos, int feed, LazyDataFilter lazyDataFilter) throws EpiBaseException;

    /**
     * Löscht einen Eintrag in dem Topic
     */
    public void deleteTopicEntry(String id, QName topicName) throws EpiBaseException;


    /**
     * The target node, operation and request variables all travel inside PartnerSendData.
     */
    void sendToPartner(PartnerSendData partnerSendData) throws EpiBaseException;

    /**
     * stateEnum is typed Enum<?>, so a constant of any enum type can be passed.
     */
    void sendProtocollNotification(String targetNode, String correlationId, EventType eventType, EventSource eventSource, Enum<?> stateEnum, OrchestraLink senderElement, OrchestraLink ownerElement) throws EpiBaseException;
}
