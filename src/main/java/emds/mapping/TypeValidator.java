package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * checks the structure of an element using information from its projected parent.
 */
public interface TypeValidator {
	/**
	 * initialize the validator.
	 */
	void initialize();
	/**
	 * Configure the validation level of the type validator.
	 */
	void setValidationLevel(int level);
	/**
	 * @return validator for the created child element
	 */
	TypeValidator createdElement(QName elementName) throws EpiBaseException;
	/**
	 * set an attribute given by its qualified name.
	 */
	void setAttribute(QName attributeName, Object contentvalue) throws EpiBaseException;
	/**
	 * set an attribute given by its name.
	 */
	void setAttribute(String attributeName, Object contentValue) throws EpiBaseException;
	/**
	 * set content for projected attribute. Also validates resulting value
	 */
	void addedContent(Object contentValue);
	/**
	 * 
	 * @param anySequence - may have any length, but must be treated as value of string atttribute
	 */
	void addedCharacters(char[] anySequence, int start, int length);
	/**
	 * access parent structure info for closed node.
	 */
	TypeValidator closedElement() throws EpiBaseException;
}
