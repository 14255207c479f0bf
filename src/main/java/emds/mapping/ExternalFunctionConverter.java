/*
 * Reads and writes an ExternalFunction as XML through XStream. Scalar data goes into attributes:
 * author, creation date, validity, the context-parameter flag and the use count. The rest goes
 * into child nodes in a fixed order: name, description, jarFile, result, then one "par" node per
 * parameter. unmarshal reads these children by position and never checks node names, so it depends
 * on marshal keeping that order. The jar reference and all types are converted through the
 * context's convertAnother.
 */
package emds.mapping;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

public class ExternalFunctionConverter implements Converter {
	@Override
	public boolean canConvert(Class type) {
		return type == ExternalFunction.class;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		ExternalFunction function= (ExternalFunction)source;

        writer.addAttribute("author", function.getAuthor());
        writer.addAttribute("createdAt", function.getCreationDate());
        // The validity flag is always written as "true". When reading, only the exact string
        // "false" makes it false.
        writer.addAttribute("isValid", "true");

        // The attribute is written only when the flag is set; unmarshal treats a missing attribute
        // as false.
        if(function.hasContextParameter())
            writer.addAttribute("contextPar", "true");

        writer.addAttribute("useCount", Integer.toString(function.getUseCount()));

        writer.startNode("name");
        writer.setValue(function.getFullName());
        writer.endNode();

        writer.startNode("description");
        writer.setValue(function.getDescription());
        writer.endNode();

        // The node is written even when there is no jar file, so unmarshal always finds the same
        // four leading children.
        writer.startNode("jarFile");
        if(function.getJarFile()!=null)
            context.convertAnother(function.getJarFile());
        writer.endNode();

        writer.startNode("result");
        if(function.getType()!=null)
            context.convertAnother(function.getType());
        writer.endNode();

		// Each parameter's value type is converted as the content of its own "par" node.
		for(Parameter par: function.getParameters()) {
	        writer.startNode("par");
	        writer.addAttribute("name", par.getSimpleName());
	        writer.addAttribute("optional", par.isOptional() ? "true" : "false");
	        context.convertAnother(par.getValueType());
	        writer.endNode();
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String author= reader.getAttribute("author");
        String credat= reader.getAttribute("createdAt");

        String value= reader.getAttribute("isValid");
        boolean isValid= true;
        if(value!=null && value.equals("false"))
                isValid= false;

        String contextParAttr= reader.getAttribute("contextPar");
        boolean hasContextPar= (contextParAttr!=null && contextParAttr.equals("true"));

        String refCount= reader.getAttribute("useCount");
        // A missing attribute gives 0; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int useCount= (refCount==null) ? 0 : Integer.parseInt(refCount);

        // full name is className.methodName
        reader.moveDown();
        String name= reader.getValue();
        // Splits at the last dot, so "a.b.Util.trim" gives class "a.b.Util" and method "trim". A
        // name without a dot gives idx -1, and substring(0, -1) throws.
        int idx= name.lastIndexOf('.');
        String className= name.substring(0, idx);
        String methodName= name.substring(idx+1);
        reader.moveUp();

        reader.moveDown();
        String description= reader.getValue();
        reader.moveUp();

        // The function is created before the jarFile and result nodes are read because it is
        // passed as the parent object to convertAnother.
        ExternalFunction function= new ExternalFunction(className, methodName, hasContextPar, description, author, credat, useCount);

        reader.moveDown();  // jarFile
        @SuppressWarnings("unchecked")
        Reference<JarFile> jarFileRef= (Reference<JarFile>)context.convertAnother(function, Reference.class);
        function.setJarFile(jarFileRef);
        reader.moveUp();

        reader.moveDown(); // result

        SimpleType resultType= null;
        // The result type is converted only when the node has a value; otherwise the function is
        // left with a null type.
        if(reader.getValue()!=null)
        	resultType= (SimpleType)context.convertAnother(function, SimpleType.class);

        reader.moveUp();

        function.setType(resultType);

        // Every child after the result node is read as a parameter.
        while(reader.hasMoreChildren()) {
        	reader.moveDown();

            String parameterName= reader.getAttribute("name");

            String optional= reader.getAttribute("optional");
            boolean isOptional= (optional!=null && optional.equals("true"));

            // The parameter is created with SimpleTypes.STRING so it can serve as parent object
            // for converting its own type. The converted type then replaces STRING.
            Parameter parameter= new Parameter(function, parameterName, SimpleTypes.STRING, isOptional);
            SimpleType parameterType= (SimpleType)context.convertAnother(parameter, SimpleType.class);
            parameter.setValueType(parameterType);

            reader.moveUp();
            function.addParameter(parameter);
        }
        return function;
	}
}
