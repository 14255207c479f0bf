/*
 * XStream converter that writes a NamedReference as the text of its unique name, scenario id and
 * alias joined by ':', and reads that text back through ReferenceFactory typed to ScenarioElement.
 * canConvert compares classes with equals, so it accepts exactly NamedReference and not its
 * subclasses.
 */
package emds.epi.decl.modell;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
* {@link NamedReference} converter. 
* Converter referenced classes are ScrenarioElement's derived classes.
*/
public class NamedReferenceConverter implements Converter {
		    
		/** {@inheritDoc} */
		public boolean canConvert( Class type) {
	        return type.equals( NamedReference.class);
	    }
		
	    /** {@inheritDoc} */
	    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
	    	NamedReference ref = (NamedReference) source;
	    	writer.setValue( ref.getUniqueName());
	    }


	    /** {@inheritDoc} */
	    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

	        String sref = reader.getValue();
	        return unmarshal(sref);
	    }

		/**
		 * Static so that callers outside XStream can parse a unique-name string the same way.
		 */
		public static NamedReference unmarshal(String sref) {
	        return ReferenceFactory.<ScenarioElement>createNamedReferenceUniqueName(sref, ScenarioElement.class);
		}
		

	}
