package emds.epi.impl.adapter.database.bo;

import java.sql.Types;

/**
 * Converter for Boolean values, the values are translated to Y for TRUE and N for FALSE.
 * The value will be bound as varchar.
 */
public class BooleanToYN implements TypeConverter {
    
    @Override
    public String convert(final Object later) {
        // The value must be a Boolean. Any other type fails the cast, and null fails on unboxing.
        final Boolean data = (Boolean) later;
        return data.booleanValue() ? "Y" : "N";
    }

    @Override
    public int getSQLType() {
        return Types.VARCHAR;
        
    }

}
