/*
 * Enforces an upper bound on the number of significant digits of a numeric value: checkRestriction
 * counts the digits with BigDecimal.precision and throws a TechnicalException when the count is
 * above the inherited limitation, and isAllowedFor admits only the int, long, integer and decimal
 * simple types.
 */
package emds.mapping.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import javax.xml.namespace.QName;

public class TotalDigitsRestriction extends NumericRestriction{
	public static final String TAGNAME="totalDigits";

    /**
     * Standard Konstruktor
     *
     */
    public TotalDigitsRestriction() {
        super(0);
    }

    /**
     * Konstruktor mit Restriction-Wert
     * @param digits Obergrenze
     */
    public TotalDigitsRestriction(int digits) {
        super(digits);
    }


	@Override
	public String getTagname() {
		return TAGNAME;
	}


	@Override
	public boolean isAllowedFor(SimpleType type) {
        // Compares by identity, so only these exact SimpleTypes constants pass.
        return type==SimpleTypes.INT ||
                type==SimpleTypes.LONG ||
                type==SimpleTypes.INTEGER ||
                type==SimpleTypes.DECIMAL;
	}


	@Override
	public void checkRestriction(QName nodeName, Object value) throws TechnicalException {
        if (value == null) {
            return;
        }

        int totalDigits=0;
        if (value instanceof java.math.BigDecimal) {
            java.math.BigDecimal decimal = (java.math.BigDecimal)value;
            // A BigDecimal is measured as given, so trailing zeros count: 1.50 has precision 3.
            totalDigits = decimal.precision();
        } else
        if (value instanceof java.lang.Number) {
            Number number = (Number) value;
            String strNum = number.toString();
            // Other numbers go through their string form; trailing zeros are stripped and a
            // negative scale is set back to 0, so Long 100 becomes 1E+2 and then 100 again with
            // precision 3, and Double 1.5 gives precision 2.
            java.math.BigDecimal decimal = new java.math.BigDecimal(strNum).stripTrailingZeros();
            if (decimal.scale() < 0) {
                decimal = decimal.setScale(0);
            }
            totalDigits = decimal.precision();
        } else
        if (value instanceof java.lang.String) {
            try {
                // Strings are not stripped, so "12.30" counts 4 digits; text that is not a number
                // is reported as a TechnicalException with the cause attached.
                java.math.BigDecimal decimal = new java.math.BigDecimal((String) value);
                totalDigits = decimal.precision();
            } catch (NumberFormatException ex) {
                throw new TechnicalException("invalid number [" + value + ']', ex, false);
            }
        } else {
            throw new TechnicalException("invalid value of class " +
                        value.getClass().getName(), false);
        }
        // A count equal to the limit passes; only a larger count fails.
        if (totalDigits > limitation) {
            String msg = LocalizedStringRepository.get("exception.{2}:_number_of_digits_{0}_exceeds_max_number_of_total_digits_{1}",
                        new Object[]{totalDigits, limitation, nodeName});
            throw new TechnicalException(msg, false);
        }

	}

}
