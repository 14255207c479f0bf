package emds.epi.decl.common;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A framework iterator that is capable throwing framework specific
 * exceptions. Also addressing the problem that the standard Iterator allows
 * to share an Iterator over multiple handlers without separating the 
 * properties.
 * 
 * To make this possible the has next best can only be called once. After this
 * call the corresponding next value is hold as reference until the next call.
 * 
 * Iterator implementation based on that interface will support such
 * scenarios.
 * 
 *
 * @param <T>
 */
public interface OrcIterator<T> 
{
    /**
     * Only one call wins so we do not have to worry about concurrent access. Only the first will
     * retrieve a true return 
     * @return
     */
    boolean hasNext() throws EpiBaseException;
    
    /**
     * This is the companion of hasNext. It just returns the found value if there was one.
     * 
     * @return
     */
    T next() throws EpiBaseException;
}
