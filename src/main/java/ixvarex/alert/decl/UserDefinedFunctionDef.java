/*
 * Function definition that also holds source code text. On serialization it appends that text as a
 * code element after whatever the base function writes, and it reads the text back through
 * getSourceCode.
 */
package ixvarex.alert.decl;

import emds.util.XMLEncoder;
import emds.util.type.SimpleType;

import javax.xml.stream.XMLStreamException;

public class UserDefinedFunctionDef extends FunctionDef {

    /**
     * Quell-Code der benutzerdefinierten Funktion
     */
    private String javaCode;

    public UserDefinedFunctionDef(String name, SimpleType valueType) {
        super(name, valueType);
    }

    @Override
    public void serialize(XMLEncoder encoder) throws XMLStreamException {
        super.serialize(encoder);
        encoder.startElement("code");
        encoder.writeTextContent(javaCode);
        encoder.endElement();
    }

    public String getSourceCode() {
        return javaCode;
    }

    public void setSourceCode(String sourceCode) {
        javaCode = sourceCode;
    }

}
