package emds.epi.decl.partner;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation for a Partner Abonement. The Abonement is part of the
 * {@link Partner}.
 * 
 *
 */
public class PartnerAbonement implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long ID;

	/**
	 * A Reference to the technical scenario element
	 */
	private Reference<ScenarioElement> technicalElement;

	private String name;
	private String description;

	/**
	 * Variable mapping
	 */
	private List<DispatchMapping> mapping = new ArrayList<DispatchMapping>();

	/**
	 * The namespace prefixes for the mapping expressions.
	 */
	private List<NamespaceDeclaration> namespaceContext = new ArrayList<NamespaceDeclaration>();

	/**
	 * Defines the filter expression language for the filter expression
	 */
	private String filterExprLang;

	/**
	 * Filter expression for the event processing.
	 */
	private String filterExpression;

	// Constructors------------------------------------------------------------

	public PartnerAbonement() {
	}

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
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the mapping
	 */
	public List<DispatchMapping> getMapping() {
		return mapping;
	}

	/**
	 * @param mapping
	 *            the mapping to set
	 */
	public void setMapping(List<DispatchMapping> mapping) {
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
		this.namespaceContext = namespaceContext;
	}

	/**
	 * @return the filterExprLang
	 */
	public String getFilterExprLang() {
		return filterExprLang;
	}

	/**
	 * @param filterExprLang
	 *            the filterExprLang to set
	 */
	public void setFilterExprLang(String filterExprLang) {
		this.filterExprLang = filterExprLang;
	}

	/**
	 * @return the filterExpression
	 */
	public String getFilterExpression() {
		return filterExpression;
	}

	/**
	 * @param filterExpression
	 *            the filterExpression to set
	 */
	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}
}
