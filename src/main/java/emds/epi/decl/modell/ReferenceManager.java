package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * Definition of an interface which has elements which are referencable, i.e. which can be exported
 * with their references. Any object should be implement this interface if it hold references to
 * other elements in the mode world, but no elements internally. Thy only hold references which
 * reside in the process scenario. <br/>
 * This interface should only be implemented from complex elements, which have several internal
 * elements as members (not ScenarioElementInfo or derivatives). All these child elements must be
 * processed and the correct references must be checked/fixed whenever the model is exported and reread. 
 * 
 *
 * 
 */
public interface ReferenceManager
{

	/**
	 * Inserts all referenced elements of the element in the implementation class. The list contains
	 * references (IDs) and must be loaded from the process scenario same as single elements.
	 *
	 * @param scenario
	 *            the process scenario in which the element is registered.
	 * @param referenceList
	 *            all referenced elements
	 */
	void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList);

	/**
	 * Updates all direct references in the model, based on the results of the selected translation.
	 * The references are changed, and the {@link Reference#isReferenceDirty()} is set to true. If the
	 * existing implementation will support update, the reference must be updated with their new
	 * values, and the object
	 * should saved by using the provided {@link ProcessScenarioWriter reference}. <strong>Only
	 * directly referenced elements are exported, for all owned elements, the manager must
	 * implement the #exportAllChildrenFirst() method.</strong>
	 * 
	 * @param scenario
	 *            the writeable scenario to use for updated.
	 * @param translator
	 *            the translator to support updates.
	 * @throws EpiBaseException
	 *             if updates methods or translations
	 */
	void updateReferences(ProcessScenarioReader scenario, ReferenceTranslator translator)
			throws EpiBaseException;

}
