package emds.mapping.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.xml.namespace.QName;

/**
 * Restricts how many digits a decimal value may have after the decimal point. Only the DECIMAL
 * simple type accepts it.
 */
public class FractionDigitsRestriction extends NumericRestriction
{
    public final static String TAGNAME = "fractionDigits";

    public FractionDigitsRestriction()
    {
        super(0);
    }

    public FractionDigitsRestriction(int digits)
    {
        super(digits);
    }

    @Override
    public String getTagname()
    {
        return TAGNAME;
    }

    @Override
    public boolean isAllowedFor(SimpleType type)
    {
        return (type == SimpleTypes.DECIMAL);
    }

    /**
     * Check a value whether it meets this restriction. Any discrepancy leads to an exception.
     * @param nodeName The name of the node, only for better descriptions
     * @param value The value to be checked
     * @throws TechnicalException if the value violates this restriction or cannot be checked
     */
    public void checkRestriction(QName nodeName, Object value) throws TechnicalException
    {
        if (value == null)
            return; // this isn't the business of the restriction, it will probably check for mandatory but we don't know

        int fractionDigits = 0;

        // The scale of a BigDecimal is taken as it is, so trailing zeros count: 1.50 has 2
        // fraction digits. A zero or negative scale counts as 0.
        if (value instanceof BigDecimal)
        {
            BigDecimal decimal = (BigDecimal) value;
            int scale = decimal.scale();
            if (scale > 0)
                fractionDigits = scale;
        }
        else if (value instanceof Number)
        {
            // Other Number types go through their string form with trailing zeros stripped. A
            // Double 1.50 prints as "1.5" and counts 1; 2.0 strips to 2 and counts 0.
            Number number = (Number) value;
            String strNum = number.toString();
            BigDecimal decimal = new BigDecimal(strNum).stripTrailingZeros();
            if (decimal.scale() > 0)
                fractionDigits = decimal.scale();
        }
        else if (value instanceof String)
        {
            try
            {
                // Strings keep their trailing zeros as written: "1.50" counts 2 digits.
                BigDecimal decimal = new BigDecimal((String)value);
                int scale = decimal.scale();
                if (scale > 0)
                    fractionDigits = scale;
            }
            catch (NumberFormatException nfx)
            {
                throw new TechnicalException("invalid number ["+value+']', nfx, false);
            }
        }
        else
            throw new TechnicalException("invalid value of class "+value.getClass().getName(), false);

        // A limitation of 0, the default constructor's value, admits only whole numbers.
        if (fractionDigits > limitation)
        {
            String msg = MessageFormat.format("{2}: Scale {0} exceeds max number of fraction digits {1} ",
                    fractionDigits, limitation, nodeName);
            throw new TechnicalException(msg, false);
        }
    }

}
