/*
 * Holds one named, serializable process value, optionally bound to a process ID, and records
 * whether the value is a Message. Equality and hashing are keyed on the name, so a set of these
 * variables keeps one entry per name and process ID.
 */
package emds.epi.decl.server.processengine;

import emds.epi.decl.server.message.Message;

import java.io.Serializable;

/**
 * Named process variable
 * 
 * 
 */
public class ProcessVariable implements Serializable
{

   private static final long serialVersionUID = 1L;
   String name;
   String processID;
   Object data;
   boolean objectIsMessage = false;

   /**
    * Hashes the name only, so the name must be set before hashing; variables that are equal always
    * share a name, which keeps this consistent with equals.
    */
   @Override
   public int hashCode()
   {
      return name.hashCode();
   }

   @Override
   public boolean equals(Object object)
   {
      // checks if both have the same name
      boolean isDefaultOKElse = false;
      if (object instanceof ProcessVariable)
      {
         ProcessVariable otherVar = (ProcessVariable) object;
         // Equal names with both process IDs set compare the IDs; if either ID is null the names
         // alone decide, so ("x", "A") equals ("x", null) but not ("x", "B").
         if (this.name.equals(otherVar.name))
         {
            if ((this.processID != null) && (otherVar.processID != null))
            {
               return this.processID.equals(otherVar.processID);
            } else
            {
               // one of them has no process ID -> equal by name
               return true;
            }
         }
      }
      return isDefaultOKElse;
   }

   /**
    * 
    * @return Null if this is no iteration variable
    */
   public String getProcessID()
   {
      return processID;
   }

   public void setProcessID(String processID)
   {
      this.processID = processID;
   }

   public ProcessVariable()
   {
   }

   public ProcessVariable(String name, Object data)
   {
      this.name = name;
      this.data = data;
      // The message flag is derived only here; setData leaves it unchanged.
      if (data instanceof Message)
         objectIsMessage = true;

   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public Object getData()
   {
      return data;
   }

   public void setData(Object data)
   {
      this.data = data;
   }

   public boolean isObjectIsMessage()
   {
      return objectIsMessage;
   }

   public void setObjectIsMessage(boolean objectIsMessage)
   {
      this.objectIsMessage = objectIsMessage;
   }

   @Override
   public String toString()
   {
      return name;
   }

}
