/*
 * XStream converter for NamedReference that writes the same unique-name text as
 * NamedReferenceConverter. On reading it accepts either that text or a nested form with
 * refScenarioID and childIdentifier child elements. canConvert accepts exactly the NamedReference
 * class.
 */
package emds.epi.decl.modell;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * {@link NamedReference} converter.
 * This variant also reads references written as child elements
 * ({@code refScenarioID}, {@code childIdentifier}).
 * Converter referenced classes are ScrenarioElement's derived classes.
 */
public class NamedReferenceConverterServer implements Converter {
		    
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

	    	// If there are children, the nested form is read; otherwise the element's text is read
	    	// as a unique name.
	    	if (reader.hasMoreChildren()) {
	    		String alias = null; 
	    		String scenarioID = null;
	    		
	    		while (reader.hasMoreChildren()) {
	    			reader.moveDown();
	    			// Child elements with other names are visited and skipped; if a name repeats,
	    			// the last value wins.
	    			if (reader.getNodeName().equals("refScenarioID")) {
	    				scenarioID = reader.getValue();
	    			}
	    			if (reader.getNodeName().equals("childIdentifier")) {
	    				alias = reader.getValue();
	    			}
	    			reader.getValue();
	    			reader.moveUp();
	    		}	
	 	        
	    		// A missing child leaves its field null in the new reference.
	    		return new NamedReference<ScenarioElement>(scenarioID, alias);
	    		
	    	} else {	    	
	    		// Plain text form, parsed the same way as the static unmarshal below.
	    		return ReferenceFactory.<ScenarioElement>createNamedReferenceUniqueName(reader.getValue(), ScenarioElement.class);
	    	}

	    }

		public static NamedReference unmarshal(String sref) {
	        return ReferenceFactory.<ScenarioElement>createNamedReferenceUniqueName(sref, ScenarioElement.class);
		}
		

	}
