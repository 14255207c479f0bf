package emds.mapping.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.type.SimpleType;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * This interface represents the content type of an element. It is used to express some constraints on element
 * content. Content may be restricted to given formats, range or value domain, length restrictions, ...
 */
public interface SimpleTypeDefInterface
{
  /**
   * Gets the base (unrestricted) type.
   *
   * @return the fundamental (primitive) type.
   */
  SimpleType getBaseType();

  /**
   * Tells if this simple type definition is based on another by applying some restrictions.
   *
   * @return <code>true</code> iff this definition adds restrictions to its base simple type.
   */
  boolean isRestricted();

  /**
   * Gets the list of restriction criteria assigned to the base type.
   *
   * @return the actual list (content may change).
   */
  List<Restriction> getRestrictions();

  /**
   * Looks up the first restriction of a given type.
   *
   * @param tagname the XML qualified name of the restriction type.
   * @return the Restriction matching the type tagname, or null if none.
   */
  Restriction lookupRestriction(String tagname);

  /**
   * Checks a value against the restrictions of the definition. Violation of any of the cumulated restricting
   * criteria, results in a TechnicalException.
   *
   * @param def   this node is used to provide context in exceptions.
   * @param value an instance of Double, Long or String (depending on base type).
   */
  void checkRestrictions(QName def, Object value)
          throws TechnicalException;

  /**
   * This annotation provides additional information about this element's purpose in the context in which it is
   * used.
   *
   * @return annotation content, or null if not assigned.
   */
  XMLSchemaAnnotation getAnnotation();

  /**
   * Checks if this simple type definition has the same type structure as another.
   *
   * @param def the TypeDef to compare with this
   * @return <code>true</code> iff both TypeDef type the same.
   */
  boolean hasEqualStructure(SimpleTypeDefInterface def);

  /**
   * This method makes a deep copy of this instance. The method has to copy all data the class introduces.
   *
   * @return a deep copy of this instance.
   */
  SimpleTypeDefInterface makeClone();

}
