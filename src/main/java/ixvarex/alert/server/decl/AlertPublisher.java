package ixvarex.alert.server.decl;

import java.util.Set;

import ixvarex.alert.decl.VariableReference;

/**
 * Service to publish changes of monitored Domino;
 */
public interface AlertPublisher {

    /**
     * The references given here are the variables whose changes the subscriber later receives
     * through publish.
     */
    void subscribe(AlertSubscriber subscriber, Set<VariableReference> references);
    
    void unsubscribe(AlertSubscriber subscriber);
    
    void resendEvents();
}
