/*
 * Converts a Parameter to and from XStream attributes on the current node, with one child node for
 * each allowed option. marshal leaves out attributes that hold their usual value, and unmarshal
 * puts those values back when the attribute is absent. The defaults the two methods use must
 * match, or a parameter will not read back as it was written. The id, path, fixed value and doc
 * are not part of the mapping.
 */
package emds.epi.decl.modell.wadl;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.List;

public class ParamConverter implements Converter {

    /**
     * The check uses ==, so it accepts only Parameter itself and not its subclasses.
     */
    public boolean canConvert(Class cls) {
        return cls == Parameter.class;
    }

    public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context) {
        Parameter par = (Parameter) obj;
        String name = par.getName();
        writer.addAttribute("name", name);
        ParameterStyle style = par.getStyle();
        if (style != null) {
            writer.addAttribute("style", style.name());
        }
        String type = par.getType();
        // A "string" type is not written, and unmarshal falls back to "string" when the attribute
        // is absent. So a parameter of type string has no type attribute at all.
        if (!"string".equals(type)) {
            writer.addAttribute("type", type);
        }
        // Only the values that differ from unmarshal's defaults are written: required is written
        // only when false, and repeating only when true.
        if (!par.isRequired()) {
            writer.addAttribute("required", "false");
        }
        if (par.isRepeating()) {
            writer.addAttribute("repeating", "true");
        }
        String defaultValue = par.getDefaultValue();
        // An empty default is treated like null and not written, so it reads back as null rather
        // than "".
        if ((defaultValue != null) && !defaultValue.isEmpty()) {
            writer.addAttribute("default", defaultValue);
        }
        List<Option> options = par.getAllowedValues();
        for (Option opt: options) {
            writer.startNode("option");
            writer.addAttribute("value", opt.getValue());
            String mediaType = opt.getMediaType();
            if (mediaType != null) {
                writer.addAttribute("mediaType", mediaType);
            }
            writer.endNode();
        }
    }

    @Override
    public Parameter unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String name = reader.getAttribute("name");
        String styleName = reader.getAttribute("style");
        // valueOf throws IllegalArgumentException if the style text is not an exact enum constant
        // name.
        ParameterStyle style = styleName == null ? null : ParameterStyle.valueOf(styleName);
        String type = reader.getAttribute("type");
        if (type == null) {
            type = "string";
        }
        boolean required = true;
        String requ = reader.getAttribute("required");
        if (requ != null) {
            required = Boolean.parseBoolean(requ);
        }
        boolean repeating = false;
        String rep = reader.getAttribute("repeating");
        if (rep != null) {
            repeating = Boolean.parseBoolean(rep);
        }
        // The id is not serialized, so every parameter read here has a null id.
        Parameter par = new Parameter(null, name, style, type, required, repeating);
        String defaultValue = reader.getAttribute("default");
        if (defaultValue != null) {
            par.setDefaultValue(defaultValue);
        }
        ArrayList<Option> allowedValues = new ArrayList<>();
        // Every child node becomes an Option, whatever its node name is.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String value = reader.getAttribute("value");
            Option option = new Option(value);
            option.setMediaType(reader.getAttribute("mediaType"));
            allowedValues.add(option);
            reader.moveUp();
        }
        // If there are no children, allowedValues stays null, and getAllowedValues then returns an
        // empty list.
        if (!allowedValues.isEmpty()) {
            par.setAllowedValues(allowedValues);
        }
        return par;
    }

}
