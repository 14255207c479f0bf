package emds.epi.decl.server.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.process.Assignment;
import emds.util.type.Parameter;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base class to emit different kinds of data inside the data stream onto
 * the {@link XMLStreamWriter}.
 *
 * 
 */
public class EmitterBase {

	/**
	 * Emit the given tag and the value embedded in it.
	 * @param streamWriter the streamWriter (where this text is send to)
	 * @param tagName the String representing the tag for this information
	 * @param value the value embedded into the tag
	 * @throws XMLStreamException if an error occured during text emitting
	 */
	static public void emitDataString(XMLStreamWriter streamWriter, 
			String tagName, 
			String value) throws XMLStreamException   {
		// The element is always written, so a null value gives an empty tag rather than a missing
		// one.
		streamWriter.writeStartElement(tagName);
		if(value!=null) {
			streamWriter.writeCharacters(value);			
		}
		streamWriter.writeEndElement();
	}

	/**
	 * Begin a text container.
	 * @param streamWriter the streamWriter (where this text is send to)
	 * @throws XMLStreamException if an error occured during text emitting
	 */
	static public void beginTextSection(XMLStreamWriter streamWriter) throws XMLStreamException {
		// Opens an element that only endTextSection closes, so the two calls must always be made
		// in pairs.
		streamWriter.writeStartElement("textsection");		
	}
	
	/**
	 * End a text container.
	 * @param streamWriter the streamWriter (where this text is send to)
	 * @throws XMLStreamException if an error occured during text emitting
	 */
	static public void endTextSection(XMLStreamWriter streamWriter) throws XMLStreamException {
		// Closes whatever element is open at that moment, so every child of the section must
		// already be closed.
		streamWriter.writeEndElement();		
	}
	
	/**
	 * Emit a chapter with an descriptive title at the top and the description text at the
	 * bottom. the description data is send in CDATA kind.
	 * @param streamWriter the streamWriter (where this text is send to)
	 * @param title the String representing the title of this text element (usually a headline)
	 * @param value the description text for this element
	 * @throws XMLStreamException if an error occured during text emitting
	 */
	static public void emitTextElement(XMLStreamWriter streamWriter, String title, String value) throws XMLStreamException {
		// Writes text containing title and then description. Both children are always present, and
		// either may be empty when its argument is null.
		streamWriter.writeStartElement("text");		
			
		streamWriter.writeStartElement("title");			
		if(title != null) {					
			streamWriter.writeCharacters(title);
		}		
		streamWriter.writeEndElement();
	
		streamWriter.writeStartElement("description");
		if(value != null) {
			// CDATA leaves markup in the description unescaped.
			streamWriter.writeCData(value);
		}
		streamWriter.writeEndElement();

		streamWriter.writeEndElement();	
	}
	
	/**
	 * Emit a reference to the given scenario element identified
	 * by the reference (type and qualifiedName). The
	 * scenario informations are use to retrieve the name
	 * of the referenced element. Nothing is emitted if the reference
	 * is <code>null</code> or unknown to the scenario.
	 * @param streamWriter the streamWriter (where this text is send to)
	 * @param scenario the scenario to retrieve information about the corresponding doc elements
	 * @param ref the "real" reference to for the target element 
	 * @param emitterRole the role of the reference, only written if not empty
	 * @throws XMLStreamException if an error occured during text emitting
	 */
	static public void emitReference(XMLStreamWriter streamWriter, 
									 ProcessScenario scenario,
									 Reference<?> ref, String emitterRole) throws XMLStreamException  {

		// A null or unknown reference writes nothing at all, not even an empty element. The
		// scenario itself must not be null.
		if(ref==null) return;	
		ScenarioElementInfo<?> current = scenario.getElementInfo(ref);
		if(current == null) {
			return;
		}
		
		streamWriter.writeStartElement("reference");
		streamWriter.writeAttribute("type", ref.getTypeName());
		// Uses the same name as the rendered image file, so a reference can be matched to its
		// image.
		streamWriter.writeAttribute("ref", makeImageNameString(ref));
		streamWriter.writeAttribute("targetname", current.getName());
		// The role attribute is left out when the role is null or empty.
		if(emitterRole!=null && emitterRole.length()>0) {
			streamWriter.writeAttribute("role", emitterRole);
		}
		
		streamWriter.writeEndElement();
	}	

	/**
	 * Emit parameter informations.
	 * @param streamWriter the streamWriter (where this text is send to)
	 * @param parameters the parameters to emit
	 * @throws XMLStreamException if an error occured during text emitting
	 */
	static public void emitParameters(XMLStreamWriter streamWriter, List<Parameter> parameters) throws XMLStreamException {
		// A null list writes nothing. An empty list writes an empty parameters element. For each
		// parameter, the type and usage pattern must not be null, while the name and description
		// may be.
		if(parameters==null) return;
		
		streamWriter.writeStartElement("parameters");
		for (Parameter parameter : parameters) {
			streamWriter.writeStartElement("parameter");

			emitDataString(streamWriter,"name",parameter.getName());
			emitDataString(streamWriter,"type",parameter.getType().toString());
			emitDataString(streamWriter,"description",parameter.getDescription());
			emitDataString(streamWriter,"pattern",parameter.getUsagePattern().toString());
			
			streamWriter.writeEndElement();
		}
		streamWriter.writeEndElement();		
	}

	/**
	 * Emit a list of assignments inside a container element with the given context name.
	 * Each assignment is written with its target name, source expression and
	 * the language of the expression.
	 * @param streamWriter the streamWriter (where this text is send to)
	 * @param context the context name of the mapping descriptions ("input", "output", "channel",...)
	 * @param assignments the list of assignments including the mapping
	 * @throws XMLStreamException if an error occured during text emitting
	 */
	static public void emitAssignments(XMLStreamWriter streamWriter, 
									   String context, List<Assignment> assignments) throws XMLStreamException {
		// A null list writes nothing. An empty list writes an empty context element. Every
		// assignment needs a non-null source expression.
		if(assignments==null) return;
		
		streamWriter.writeStartElement(context);
		for (Assignment assignment : assignments) {
			streamWriter.writeStartElement("assignment");
			emitDataString(streamWriter,"target",assignment.getTargetName());			
			emitDataString(streamWriter,"expression",assignment.getSourceExpression().getExpression());
			emitDataString(streamWriter,"language",assignment.getSourceExpression().getLanguage());				
			streamWriter.writeEndElement();			
		}
		streamWriter.writeEndElement();		
	}

	/**
	 * Creates a name for an image from the scenario element reference.
	 * The method is used by {@link EmitterBase#emitReference(XMLStreamWriter, ProcessScenario, Reference, String)}.
	 * @param ref the reference to construct the File name from
	 * @return the name of the image file
	 */
	public static String makeImageNameString(Reference<?> ref) {
		// Replaces ':', '{', '}' and '-' by '_'. For example, a qualified name printing as
		// "{ns}name-1" becomes "_ns_name_1". The reference must not be null.
		String retValue = ref.getQualifiedName().toString();
		retValue = retValue.replace(':','_');
		retValue = retValue.replace('{','_');
		retValue = retValue.replace('}','_');
		retValue = retValue.replace('-','_');
		return retValue;
	}

}
