package emds.mapping.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.Base64Binary;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.text.MessageFormat;

import javax.xml.namespace.QName;

/**
 * A restriction for xsd:string and xsd:base64Binary. The length must exactly match the value.
 *
 */
public class LengthRestriction extends NumericRestriction
{
    public final static String TAGNAME = "length";

    public LengthRestriction()
    {
        super(0);
    }

    public LengthRestriction(int maxlen)
    {
        super(maxlen);
    }

    @Override
    public String getTagname()
    {
        return TAGNAME;
    }

    @Override
    public boolean isAllowedFor(SimpleType type)
    {
        return (type == SimpleTypes.STRING || type == SimpleTypes.BASE64BINARY);
    }

    /**
     * Check a value whether it meets this restriction. Any discrepancy leads to an exception.
     * @param nodeName The name of the node, only for better descriptions
     * @param value The value to be checked
     * @throws TechnicalException if the value violates this restriction or has an unexpected type
     */
    public void checkRestriction(QName nodeName, Object value) throws TechnicalException
    {
        int length;

        // A String's length is its count of UTF-16 chars; a Base64Binary reports its own length.
        if (value instanceof String)
        {
            String str = (String) value;
            length = str.length();
        }
        else if (value instanceof Base64Binary)
        {
            Base64Binary binary = (Base64Binary) value;
            length = binary.getLength();
        }
        else
        {
            // Unlike FractionDigitsRestriction, a null value is rejected here.
            String typeName = (value == null) ? "null" : value.getClass().getName();
            throw new TechnicalException("value of node "+nodeName+" has unexpected type "+typeName, false);
        }

        // The value must match exactly; with the default limitation 0 only an empty value passes.
        if (length != limitation)
        {
            String msg = MessageFormat.format("{2}: Length {0} != required length {1} ",
                    length, limitation, nodeName);
            throw new TechnicalException(msg, false);
        }
    }

}
