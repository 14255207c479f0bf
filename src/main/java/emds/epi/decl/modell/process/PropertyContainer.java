/*
 * Interface for model elements whose property parameter list can be replaced as a whole.
 */
package emds.epi.decl.modell.process;

import emds.util.type.Parameter;

import java.util.List;

public interface PropertyContainer
{
    public void setProperties(List<Parameter> propertyList);
}
