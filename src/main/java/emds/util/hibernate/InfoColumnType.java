package emds.util.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Hibernate user type of the text "info" columns with a fixed maximum size: the values are strings,
 * stored as VARCHAR and cut to the column size when written, so that an over-long info text does not
 * make the insert fail.
 */
public abstract class InfoColumnType implements UserType
{
    private static final Logger logger = Logger.getLogger("emds.runtime.hibernate");

    private static final int[] SQL_TYPES = { Types.VARCHAR };

    /** the maximum number of characters of the column */
    private final int size;

    /**
     * @param size the maximum number of characters of the column
     */
    protected InfoColumnType(int size)
    {
        this.size = size;
    }

    @Override
    public int[] sqlTypes()
    {
        return SQL_TYPES.clone();
    }

    @Override
    public Class<?> returnedClass()
    {
        return String.class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException
    {
        return x == null ? y == null : x.equals(y);
    }

    @Override
    public int hashCode(Object x) throws HibernateException
    {
        return x == null ? 0 : x.hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException
    {
        String value = rs.getString(names[0]);
        return rs.wasNull() ? null : value;
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException
    {
        if (value == null)
        {
            st.setNull(index, Types.VARCHAR);
            return;
        }
        st.setString(index, truncate(value.toString()));
    }

    /**
     * Cuts the text to the column size.
     */
    String truncate(String text)
    {
        if (text.length() <= size)
        {
            return text;
        }
        if (logger.isLoggable(Level.FINE))
        {
            logger.fine("info text of " + text.length() + " characters cut to " + size);
        }
        int end = size;
        // do not split a surrogate pair
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1)))
        {
            end--;
        }
        return text.substring(0, end);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException
    {
        // strings are immutable
        return value;
    }

    @Override
    public boolean isMutable()
    {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException
    {
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException
    {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException
    {
        return original;
    }
}
