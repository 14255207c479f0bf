package ixvarex.alert.server.decl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import ixvarex.alert.decl.VariableReference;

/**
 * client service to publish changes to alert engine;
 */
public interface AlertSubscriber extends Service {

    /**
     * Constant name of this service; it equals the interface's simple name.
     */
    static final String NAME = "AlertSubscriber";
    
    /**
     * retrieves an updated document for the variables defined previously by 
     * the subscriber;
     * 
     * @param reference the changed variable; is typed in polymorphic style;
     * @param data  is the data for the variable;
     */
    void publish(VariableReference reference, Object data);
    
    
    /**
     * warns the subscriber to re-configure the Variables; this will cause a new re-load of the rule engine.
     * 
     * @throws EpiBaseException exceptions when loading...
     */
    void reConfigure() throws EpiBaseException;
}
