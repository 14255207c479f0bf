package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.QualityOfServiceAdapter;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;

import java.util.Map;

/**This is a convenience class which provides utilities for making persistent QualityOfServiceAdapters inside VariableContainers such as LocalVars
 *
 */
public class MessageUtils {

    /**
     * Creates a local vars from a variable container. Scans for QualityOfServiceAdapters in the variable container and replaces them
     * by their persistent form. All other data is copied as is.
     * @param container VariableContainer given by a process.
     * @return A LocalVars object having the persistent data.
     * @throws EpiBaseException
     */
    static public VariableContainer makePersistent(final VariableContainer container) throws EpiBaseException {
        LocalVars localVars = new LocalVars();
        
        // Only variables listed in getProperties() are copied. The container itself is never
        // modified.
        for (String name : container.getProperties().keySet()) {
            
            Object value = container.getVariable(name);
            if( value instanceof QualityOfServiceAdapter<?> ){ // we handled  only Adapters.
                QualityOfServiceAdapter<?> adapter = (QualityOfServiceAdapter<?>)value;

                // The adapter is stored in its persistent form in place of the live adapter.
                localVars.setVariable(name,adapter.makePersistent());
            }else{//copy as is
                localVars.setVariable(name, value); 
            }

        }
        return localVars;
    }

    /**Perform inline processing for variables in a known map
     * @param map
     * @throws EpiBaseException
     */
    static public void makePersistentInline(Map<String,Object> map) throws EpiBaseException {
      
      // Only the values of keys that already exist are replaced, so the key set does not change
      // while it is being iterated.
      for (String name : map.keySet()) {
        
        Object  value = map.get(name);
        if( value instanceof QualityOfServiceAdapter<?> ) {// we handled  only Adapters.
            QualityOfServiceAdapter<?> adapter = (QualityOfServiceAdapter<?>)value;

            map.put(name,adapter.makePersistent());
        
        }
      }
    }
      
}
