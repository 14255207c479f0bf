/*
 * Base for protocol-specific WSDL port data; by default it adds nothing to the reference list.
 */
package emds.util.wsdl;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public abstract class ProtocollPortData
{
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) { }
}
