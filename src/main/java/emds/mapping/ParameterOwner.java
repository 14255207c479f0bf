package emds.mapping;

import java.util.List;

/**
 * interface to be implemented by objects able to contain anonymous parameter
 * objects.
 */
public interface ParameterOwner {

    /**
     * get number of parameters.
     * @return
     */
    int getParameterCount();

    /**
     * get parameter at given position.
     * @param index
     *          the position of the parameter
     * @return
     */
    Parameter getParameter(int index);

    /**
     * get parameter list.
     * @return
     */
    List<Parameter> getParameters();

    /**
     * get list index of given {@link Parameter}.
     * @param parameter
     *          a function parameter
     * @return
     *          sequence position of parameter
     */
    int getPositionof(Parameter parameter);

}
