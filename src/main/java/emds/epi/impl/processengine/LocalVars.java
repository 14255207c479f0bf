/*
 * Holds a process's local variables in a string-keyed map and tracks which keys were written since
 * the last reset, so callers can publish either every value or only the changed ones. Each
 * setVariable call, including those made by setDefaultError and append, records the key in
 * changeSet before storing the value. resetChangeSet, invalidateChangeSet and clear then empty or
 * refill that record.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LocalVars implements VariableContainer, Serializable
{

   private static final long serialVersionUID = 1L;

   /**
    * The key is the string id for a value
    */
   protected Map<String, Object> localVars = new HashMap<String, Object>();
   /**
    * Keys written since the last reset. Values are looked up again when the change set is read, so
    * a key written twice appears once, with its latest value.
    */
   protected Set<String> changeSet = new HashSet<String>();

   /**
    * Copies every entry whose key does not start with an underscore; for example {"a"=1, "_b"=2}
    * keeps only "a". Copied keys are not marked as changed.
    */
   public LocalVars(final Map<String, Object> properties)
   {
      for (Entry<String, Object> entry : properties.entrySet())
      {
         if (!entry.getKey().startsWith("_"))
         {
            localVars.put(entry.getKey(), entry.getValue());
         }
      }
   }

   public LocalVars()
   {

   }

   public void clear()
   {
      this.changeSet.clear();
      this.localVars.clear();
   }

   public void writeObject(ObjectOutputStream out) throws IOException
   {
      out.writeObject(this.localVars);
   }

   public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      this.localVars = (Map<String, Object>) in.readObject();
   }

   @Override
   public Object getVariable(final String id)
   {
      return localVars.get(id);
   }

   @Override
   public void setVariable(final String id, final Object value, boolean bIsLocalScope)
   {
      changeSet.add(id);
      localVars.put(id, value);
   }

   @Override
   public void setVariable(final String id, final Object value)
   {
      changeSet.add(id);
      localVars.put(id, value);
   }

   @Override
   public Map<String, Object> getProperties()
   {
      // The live map is returned, so writes through it change the variables but are not recorded
      // in changeSet.
      return this.localVars;
   }

   @Override
   public Set<ProcessVariable> getAllValues()
   {
      Set<ProcessVariable> values = new HashSet<>();
      for (Entry<String, Object> entry : localVars.entrySet())
      {
         values.add(new ProcessVariable(entry.getKey(), entry.getValue()));
      }
      return values;
   }

   @Override
   public void resetChangeSet()
   {
      changeSet.clear();
   }

   @Override
   public Set<ProcessVariable> getChangeSetValues()
   {
      Set<ProcessVariable> changeSetResult = new HashSet<>();
      for (String variable : changeSet)
      {
         changeSetResult.add(new ProcessVariable(variable, this.getVariable(variable)));
      }
      return changeSetResult;
   }

   @Override
   public void invalidateChangeSet()
   {
      this.changeSet.clear();
      this.changeSet.addAll(this.localVars.keySet());
   }

   @Override
   public ErrorObject getDefaultError()
   {
      // The variable under the key "ERROR" is cast to ErrorObject, so a value of another type
      // stored under that key makes this throw ClassCastException.
      if (this.localVars.containsKey("ERROR"))
      {
         return (ErrorObject) this.localVars.get("ERROR");
      }
      else
      {
         return null;
      }
   }

   @Override
   public void setDefaultError(ErrorObject errorObject)
   {
      this.setVariable("ERROR", errorObject);
   }

   /**
    * Copies each variable of cont through setVariable, overwriting equal keys and marking them all
    * as changed. A null container is ignored.
    */
   public void append(VariableContainer cont)
   {
      if (cont != null)
      {
         for (Entry<String, Object> entry : cont.getProperties().entrySet())
         {
            this.setVariable(entry.getKey(), entry.getValue(), true);
         }
      }
   }
}
