package emds.mapping.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.type.SimpleType;

import javax.xml.namespace.QName;

/**
 * Instances of this interface restrict an atomic string value based on some criteria.
 *
 * Enumeration restriction:<br/>
 * &lt;xs:enumeration value="text"/&gt;<br/>
 * text= "M"<br/>
 */
public interface Restriction
{
  /**
   * Check if this restriction type is allowed for the type denoted by type.
   */
  boolean isAllowedFor(SimpleType type);

  /**
   * Check if a value matches this restriction. A TechnicalException is thrown if validity is violated.
   *
   * @param nodeName the node, if any (e.g. if checked in XSLT), is used to provide context in the exception.
   * @param value    an instance of Date, Double, Long or String (depending on the base type)
   */
  void checkRestriction(QName nodeName, Object value) throws TechnicalException;

  /**
   * This method copies the state from another Restriction.
   */
  void copyFrom(Restriction from);

  /**
   * Returns the XML tagname of this restriction.
   */
  String getTagname();

  /**
   * Returns the characteristic value of this restriction.
   */
  String getTextValue();
}
