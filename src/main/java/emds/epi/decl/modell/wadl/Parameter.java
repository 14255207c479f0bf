/*
 * Holds one WADL request parameter: its name, style, type name, flags, default, fixed value, doc
 * and allowed option values. A parameter can be copied in full or partly updated from another one.
 * export writes it as a param element with a namespace-qualified type, and readParameterFrom
 * rebuilds it from such an element. The two methods translate between the type names binary and
 * base64Binary. The owning WadlModelNode is attached afterwards through initTree.
 */
package emds.epi.decl.modell.wadl;

import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class Parameter {
    private String id;
    private String name;
    private ParameterStyle style;
    private String typename;
    private String defaultValue;
    private String path;
    private String fixedValue;
    private boolean required;
    private boolean repeating;
    private Doc doc;
    private List<Option> allowedValues;

    /**
     * This field is transient, so Java and XStream serialization leave it out. It is set only by
     * initTree, and neither copying path copies it, so a copy starts with a null owner.
     */
    private transient WadlModelNode owner;

    /**
     * id, name and style are copied directly, and all other state is copied through updateFrom.
     */
    public Parameter(Parameter src) {
        this.id = src.id;
        this.name = src.name;
        this.style = src.style;
        updateFrom(src);
    }

    /**
     * id, name and style are left unchanged. doc and options are deep-copied through their copy
     * constructors. If the source has no doc, or no options, this object keeps its current doc or
     * options instead of clearing them.
     */
    public void updateFrom(Parameter src) {
        this.typename = src.typename;
        this.defaultValue = src.defaultValue;
        this.path = src.path;
        this.fixedValue = src.fixedValue;
        this.required = src.required;
        this.repeating = src.repeating;
        if (src.doc != null) {
            this.doc = new Doc(src.doc);
        }
        if (src.getOptionCount() > 0) {
            allowedValues = new ArrayList<>(src.getOptionCount());
            for (Option val : src.getAllowedValues()) {
                allowedValues.add(new Option(val));
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null style gives just "Parameter: " followed by the name. For example, a style X and
        // the name q produce "X Parameter: q".
        if (style != null) {
            builder.append(style);
            builder.append(' ');
        }
        builder.append("Parameter: ");
        builder.append(name);
        return builder.toString();
    }

    /**
     * Creates a required, non-repeating string parameter.
     *
     * @param id
     * @param name
     * @param style
     */
    public Parameter(String id, String name, ParameterStyle style) {
        this(id, name, style, SimpleTypes.STRING.getTypename(), true, false);
    }

    public Parameter(String id, String name, ParameterStyle style, String typename, boolean required) {
        this(id, name, style, typename, required, false);
    }

    public Parameter(String id, String name, ParameterStyle style, String typename, boolean required,
            boolean repeating) {
        this.id = id;
        this.name = name;
        this.style = style;
        this.typename = typename;
        this.required = required;
        this.repeating = repeating;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParameterStyle getStyle() {
        return style;
    }

    public void setStyle(ParameterStyle style) {
        this.style = style;
    }

    public String getType() {
        return typename;
    }

    public void setType(String typename) {
        this.typename = typename;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    public int getOptionCount() {
        // A null list counts as zero options.
        return allowedValues == null ? 0 : allowedValues.size();
    }

    public List<Option> getAllowedValues() {
        if (allowedValues == null) {
            // Callers always get a non-null list. When options exist, it is the internal list
            // itself, so changes to it change this parameter.
            return Collections.emptyList();
        }
        return allowedValues;
    }

    public void setAllowedValues(List<Option> allowedValues) {
        if (allowedValues == null) {
            this.allowedValues = null;
        } else {
            // The list itself is copied, but the Option objects are shared with the caller.
            this.allowedValues = new ArrayList<>(allowedValues);
        }
    }

    public void initTree(WadlModelNode owner) {
        this.owner = owner;
    }

    public WadlModelNode getOwner() {
        return owner;
    }

    /**
     * Attributes are written before any child elements: first the doc, then each option. required
     * and repeating are written only when true. The default is written whenever it is non-null,
     * even if it is empty.
     */
    public void export(XMLExporter writer) throws XMLStreamException {
        writer.startElement("param");
        String typename = getType();
        writer.writeAttribute("name", name);
        if (getStyle() != null) {
            writer.writeAttribute("style", getStyle().toString());
        }
        // The type "message" gets its own namespace. Every other type is qualified in the XML
        // Schema namespace.
        if ("message".equals(typename)) {
            writer.writeAttribute("type",
                    new QName("http://vendor.example/types", typename));
        } else {
            if ("binary".equals(typename)) {
                // binary becomes base64Binary here, and readParameterFrom maps it back.
                typename = "base64Binary";
            }
            writer.writeAttribute("type",
                    new QName("http://www.w3.org/2001/XMLSchema", typename));
        }
        // An absent required attribute reads back as false in readParameterFrom, so the attribute
        // must be written to keep true.
        if (isRequired()) {
            writer.writeAttribute("required", true);
        }
        if (isRepeating()) {
            writer.writeAttribute("repeating", true);
        }
        if (defaultValue != null) {
            writer.writeAttribute("default", defaultValue);
        }
        if (doc != null) {
            doc.export(writer);
        }
        for (Option option : getAllowedValues()) {
            writer.startElement("option");
            writer.writeAttribute("value", option.getValue());
            if (option.getMediaType() != null) {
                writer.writeAttribute("mediaType", option.getMediaType());
            }
            writer.endElement();
        }
        writer.endElement();
    }

    /**
     * The reader must be positioned on the param start element. All attributes are read before the
     * reader moves into the child elements.
     */
    public static Parameter readParameterFrom(XMLImporter reader) throws XMLStreamException {
        
        String name = reader.getAttribute("name");
        String styleName = reader.getAttribute("style");
        String typename = reader.getAttribute("type");
        String required = reader.getAttribute("required");
        String repeating = reader.getAttribute("repeating");

        // Only the local part of the resolved QName is kept. For example, a type that resolves to
        // base64Binary becomes "binary". A null result falls back to "string".
        QName type = reader.translate(typename);
        
        String typeName = "string";
        if (type != null) {
            typeName = type.getLocalPart();
            if ("base64Binary".equals(typeName)) {
                typeName = "binary";
            }
        }
        ParameterStyle style = null;
        if (styleName != null) {
            style = ParameterStyle.valueOf(styleName);
        }
        // required and repeating are true only for the exact text "true". Absent or any other text
        // gives false.
        Parameter param = new Parameter(null, name, style, typeName, "true".equals(required), "true".equals(repeating));
        param.setDefaultValue(reader.getAttribute("default"));
        List<Option> allowedValues = new ArrayList<>();
        // loop over the child start elements
        while (reader.readNextTag() == 1) {
            if (reader.currentElementIs("doc")) {
                param.setDoc(Doc.readFrom(reader));
                reader.requireEndTag("doc");
            } else if (reader.currentElementIs("option")) {
                String value = reader.getAttribute("value");
                String mediaType = reader.getAttribute("mediaType");
                Option option = new Option(value);
                if (mediaType != null) {
                    option.setMediaType(mediaType);
                }
                // An option is expected to have no content. The reader moves to its end tag and
                // checks that it is one.
                reader.readNextTag();
                reader.requireEndTag("option");
                allowedValues.add(option);
            } else {
                // Unknown child elements are skipped whole, so later siblings are still read.
                reader.skipContent();
            }
        }
        // Unlike ParamConverter, this always stores a list, which is empty when there are no
        // options.
        param.setAllowedValues(allowedValues);
        return param;
    }
}
