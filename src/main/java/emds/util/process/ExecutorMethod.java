package emds.util.process;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ExecutorMethod<T> {

    /**
     * Executes the method for a single element of the iterated collection
     * @param current the current element
     * @param index the index of the element within the collection
     * @throws EpiBaseException
     */
    void execute(T current, int index) throws EpiBaseException;

    /**
     * Checked before each element. Once it returns true, every remaining element of that task is
     * counted as skipped, not executed.
     */
    boolean wantAbort();
}
