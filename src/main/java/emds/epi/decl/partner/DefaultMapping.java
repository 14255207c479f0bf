package emds.epi.decl.partner;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a standard mapping. The process variables and the parameter of the partner service are mapped.
 * 
 *
 */
public class DefaultMapping {

	
	private Long ID;

	private Reference<ScenarioElement> technicalElement;

	/**
	 * Variable mapping
	 */
	private List<DispatchMapping> mapping = new ArrayList<DispatchMapping>();

	/**
	 * The namespace prefixes for the mapping expressions.
	 */
	private List<NamespaceDeclaration> namespaceContext = new ArrayList<NamespaceDeclaration>();

	/**
	 * @return the id
	 */
	public Long getID() {
		return ID;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setID(Long id) {
		ID = id;
	}

	/**
	 * @return the technicalElement
	 */
	public Reference<ScenarioElement> getTechnicalElement() {
		return technicalElement;
	}

	/**
	 * @param technicalElement
	 *            the technicalElement to set
	 */
	public void setTechnicalElement(Reference<ScenarioElement> technicalElement) {
		this.technicalElement = technicalElement;
	}

	/**
	 * @return the mapping
	 */
	public List<DispatchMapping> getMapping() {
		// Returns the live list, so callers edit the mapping in place.
		return mapping;
	}

	/**
	 * @param mapping
	 *            the mapping to set
	 */
	public void setMapping(List<DispatchMapping> mapping) {
		// Stores the reference as given, without a copy. A null list is kept and returned as null
		// later; DispatchConverter.convert turns a null list into an empty result.
		this.mapping = mapping;
	}

	/**
	 * @return the namespaceContext
	 */
	public List<NamespaceDeclaration> getNamespaceContext() {
		return namespaceContext;
	}

	/**
	 * @param namespaceContext
	 *            the namespaceContext to set
	 */
	public void setNamespaceContext(List<NamespaceDeclaration> namespaceContext) {
		// Same rule as setMapping: the reference is kept as given.
		this.namespaceContext = namespaceContext;
	}
}
