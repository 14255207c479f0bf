package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * This interface is responsible for assignment of data from specific deliverers to receivers
 */
public interface AssignmentListener
{

   /**
    * Both arguments are untyped; ErrorObject, for example, only forwards the call to its message.
    */
   public void onDataAssigned(Object data, Object referer) throws EpiBaseException;
}
