/*
 * Converts the first item of a Jaxen XPath result into a Long or a BigDecimal, returning null for
 * an empty list or a value that does not parse. Both public methods delegate to private
 * converters. These handle numbers, strings and booleans directly, and turn lists, iterators,
 * elements and attributes into their XPath string value before converting that string.
 */
package emds.epi.impl.processengine.xpath;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import org.jaxen.Navigator;
import org.jaxen.function.StringFunction;

public final class JaxenHelper {
    /**
     * Converts the first node of the given list into an integral value.
     */
    public static Long integralValueOf(List<?> nodelist, Navigator nav) {
        if (nodelist.isEmpty())
            return null;
        else
            return integralValueOf(nodelist.get(0), nav);
    }

    private static Long integralValueOf(Object obj, Navigator nav) {
        if (obj instanceof Double) {
            // The cast truncates toward zero: 3.9 gives 3, -3.9 gives -3, and NaN gives 0.
            return (long) ((Double) obj).doubleValue();
        }
        if (obj instanceof String) {
            String str = (String) obj;
            try {
                // Only plain integers parse: "42" gives 42, while "4.2" or " 42" give null.
                return new Long(str);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (obj instanceof List || obj instanceof Iterator) {
            // StringFunction.evaluate yields a String, so the recursive call ends in the String
            // branch.
            return integralValueOf(StringFunction.evaluate(obj, nav), nav);
        }
        if (nav.isElement(obj) || nav.isAttribute(obj)) {
            return integralValueOf(StringFunction.evaluate(obj, nav), nav);
        }
        if (obj instanceof Boolean) {
            // Boolean.TRUE maps to 1 and any other Boolean to 0.
            if (obj == Boolean.TRUE) {
                return 1L;
            } else {
                return 0L;
            }
        }
        // Any other object, such as a text or comment node, gives null.
        return null;
    }

    /**
     * Converts the first node of the given list into a decimal value.
     */
    public static BigDecimal decimalValueOf(List<?> nodelist, Navigator nav) {
        if (nodelist.isEmpty())
            return null;
        else
            return decimalValueOf(nodelist.get(0), nav);
    }

    private static BigDecimal decimalValueOf(Object obj, Navigator nav) {
        if (obj instanceof Double) {
            Double doubleValue = (Double) obj;
            // valueOf uses the double's decimal string form, so 0.1 stays 0.1. A NaN or infinite
            // Double throws NumberFormatException, which is not caught here.
            return BigDecimal.valueOf(doubleValue.doubleValue());
        }
        if (obj instanceof String) {
            String str = (String) obj;
            try {
                return new BigDecimal(str);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (obj instanceof List || obj instanceof Iterator) {
            return decimalValueOf(StringFunction.evaluate(obj, nav), nav);
        }
        if (nav.isElement(obj) || nav.isAttribute(obj)) {
            return decimalValueOf(StringFunction.evaluate(obj, nav), nav);
        }
        if (obj instanceof Boolean) {
            if (obj == Boolean.TRUE) {
                return BigDecimal.ONE;
            } else {
                return BigDecimal.ZERO;
            }
        }
        return null;
    }
}
