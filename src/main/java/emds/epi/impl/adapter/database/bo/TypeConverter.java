package emds.epi.impl.adapter.database.bo;

/**
 * Interface for the transformation between java types to sql types.
 */
public interface TypeConverter {
    
    /**
     * @return the preferred sql type representation
     */
    int getSQLType();
    
    /**
     * Convert the given object.
     * @param later object specific type
     * @return the converted data
     */
    Object convert(Object later);
}
