/*
 * Converts Reference objects to and from XML for XStream. Writing emits a single text value of the
 * form scenario:type:id, with #alias appended when an alias is set. Reading accepts either that
 * string or an older layout of three child elements, and both paths build a ScenarioElement
 * reference through ReferenceFactory.
 */
package emds.epi.decl.modell;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for references. It used to change the normal sub element handling by XStream
 *
 *
 */
public class ReferenceConverter implements Converter
{

   /**
    * {@inheritDoc} .
    */
   public boolean canConvert(@SuppressWarnings("rawtypes") Class type)
   {
      // Uses equals rather than isAssignableFrom, so subclasses of Reference are not claimed by
      // this converter.
      return type.equals(Reference.class);
   }

   /**
    * {@inheritDoc} .
    */
   public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
   {
      Reference ref = (Reference) source;
      writer.setValue(marshal(ref));
   }

   /**
    * {@inheritDoc} .
    */
   @Override
   public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
   {
      if (reader.hasMoreChildren())
      {
         // Old stype reference as node..
         reader.moveDown();
         // Child element names are not checked; order alone decides, so the first child is the ID,
         // the second the scenario and the third the type.
         String strID = reader.getValue();
         reader.moveUp();

         reader.moveDown();
         String refScenarioID = reader.getValue();
         reader.moveUp();

         reader.moveDown();
         String refType = reader.getValue();
         reader.moveUp();
         return ReferenceFactory.createReferenceFromParameters(refScenarioID, refType, strID, ScenarioElement.class);
      }
      else
      {
         // New style reference as concatenated value.

         String sref = reader.getValue();

         // A missing or empty value yields a null reference instead of reaching the split.
         if (sref != null && !sref.isEmpty())
         {
            return unmarshal(sref);
         }
         return null;
      }
   }

   /**
    * @param sref the concatenated reference string
    * @return the unmarshaled sref
    */
   public static Reference unmarshal(String sref)
   {
      // For example, "S1:Task:42" gives scenario S1, type Task and ID 42; fewer than three parts
      // throws ArrayIndexOutOfBoundsException.
      String arr[] = sref.split(":");
      String refScenarioID = arr[0];
      String refType = arr[1];
      String strID = arr[2];
      return ReferenceFactory.createReferenceFromParameters(refScenarioID, refType, strID, ScenarioElement.class);
   }

   /**
    * @param ref the Ref to marshal
    * @return the marshaled Ref
    */
   public static String marshal(Reference ref)
   {
      StringBuilder builder = new StringBuilder();
      builder.append(ref.getProcessScenarioID());
      builder.append(':');
      builder.append(ref.getTypeName());
      builder.append(':');
      builder.append(ref.getID());
      // With alias main, the result becomes "S1:Task:42#main".
      if (ref.getAlias() != null)
         builder.append('#').append(ref.getAlias());
      return builder.toString();
   }

}
