/*
 * Contract for the protocol data of one method binding: merge an update into it, and collect the
 * model references it uses.
 */
package emds.util.wsdl;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public  interface MethodBindingSpecific extends Cloneable
{
	public MethodBindingSpecific updateMethodBindingSpecific(MethodBindingSpecific update);
	
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList);
}
