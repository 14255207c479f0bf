package emds.mapping.type;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LogHelper;
import emds.util.type.SimpleType;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class implements an XML Schema simple type based on another simple type. It restricts its base simpleType by
 * zero or more restricting facets. See <a href="http://www.w3.org/TR/xmlschema-0/#Simple-Types" target= _blank>XML
 * Schema Part 0</a> in chapter 4: Simple Types.
 * <p>
 * Simple types are either (schema built-in) primitive types, or types derived from an already defined one. Simple
 * types are implicitly derived from anySimpleType.
 * </p>
 * <p>
 * Examples: <code><pre>
 * &lt;xs:simpleType name="age"&gt;
 * 	&lt;xs:restriction base="xs:int"&gt;
 * 		&lt;xs:maxInclusive value="140"/&gt;
 * 		&lt;xs:minInclusive value="0"/&gt;
 * 	&lt;/xs:restriction&gt;
 * &lt;/xs:simpleType&gt;
 *
 * &lt;xs:simpleType name="sex_categories"&gt;
 * 	&lt;xs:restriction base="xs:string"&gt;
 * 		&lt;xs:enumeration value="M"/&gt;
 * 		&lt;xs:enumeration value="F"/&gt;
 * 		&lt;xs:enumeration value="X"/&gt;
 * 	&lt;/xs:restriction&gt;
 * &lt;/xs:simpleType&gt;
 * </pre></code>
 * </p>
 */
public class SimpleTypeDef implements SimpleTypeDefInterface
{
  /**
   * Parent schema type
   */
  private SimpleTypeDefInterface base;

  /**
   * Restrictions on the base type, defining the new type.
   */
  private List<Restriction> restrictions;

  /**
   * Optional XML schema annotation of this type.
   */
  private XMLSchemaAnnotation annotation;

  /**
   * Constructs a new type definition with a specific base type.
   *
   * @param base the type used to define the new type.
   */
  public SimpleTypeDef(SimpleTypeDefInterface base)
  {
    // The base is kept as given, not cloned. Only copyFrom clones it.
    this.base = base;
    this.restrictions = new LinkedList<Restriction>();
  }

  /**
   * This method makes a deep copy of this instance.
   *
   * @return a deep copy of this instance.
   */
  @Override
  public SimpleTypeDef makeClone()
  {
    SimpleTypeDef result = new SimpleTypeDef(base);
    result.copyFrom(this);
    return result;
  }

  /**
   * Copies the data of another SimpleTypeDef.
   *
   * @param other the other simple type definition
   */
  public void copyFrom(SimpleTypeDef other)
  {
    // The base is cloned, not shared, so this copy is independent of other's base chain.
    this.base = other.base.makeClone();
    XMLSchemaAnnotation annotation = other.getAnnotation();
    // When other has no annotation, this keeps its current annotation instead of clearing it.
    if(annotation != null) {
      this.annotation = annotation.clone();
    }
    this.restrictions.clear();
    // Restrictions are copied through setRestriction, so each ends up in an instance owned by
    // this, with at most one per class.
    for(Restriction restriction : other.getRestrictions()) {
      setRestriction(restriction);
    }
  }

  /**
   * Converts this instance into a String to be used in standard GUIs like lists, tables and comboboxes.
   *
   * @return a string representation of this instance.
   */
  @Override
  public String toString()
  {
    return "SimpleTypeDef on " + getBaseType().getTypename();
  }

  /**
   * Gets the base (unrestricted) type.
   *
   * @return the fundamental (primitive) type.
   */
  @Override
  public SimpleType getBaseType()
  {
    // This recurses down the base chain to the primitive type at its end.
    return base.getBaseType();
  }

  /**
   * Sets the base type of this simple type definition. All restrictions on the old base type are removed if they
   * are not allowed for the new base type.
   *
   * @param type the new base type.
   */
  public void setBaseType(SimpleTypeDefInterface type)
  {
    base = type;
    // The primitive type is taken after the assignment, so restrictions are checked against the
    // new base.
    SimpleType simpleType = getBaseType();

    // remove invalid restriction
    Iterator<Restriction> it = restrictions.iterator();
    while(it.hasNext()) {
      Restriction restriction = it.next();
      if(!restriction.isAllowedFor(simpleType))
        it.remove();
    }
  }

  /**
   * @return the annotation for this simple type definition, or null if not assigned.
   */
  @Override
  public XMLSchemaAnnotation getAnnotation()
  {
    return annotation;
  }

  /**
   * Sets the annotation for this simple type definition.
   */
  public void setAnnotation(XMLSchemaAnnotation annotation)
  {
    this.annotation = annotation;
  }

  /**
   * Tells if this simple type is based on another by restricting the base type.
   *
   * @return <code>true</code> iff this type is defined by restriction.
   */
  @Override
  public boolean isRestricted()
  {
    // Only this level counts. Restrictions inherited from the base chain are not considered.
    return !restrictions.isEmpty();
  }

  /**
   * Gets the list of restriction criteria assigned to the base type.
   *
   * @return the actual list (content may change).
   */
  @Override
  public List<Restriction> getRestrictions()
  {
    return this.restrictions;
  }

  /**
   * Looks up the first of restrictions matching the given tagname. This does not search nested bases.
   *
   * @param tagname the XML qualified name of the restriction type.
   * @return the Restriction matching the type tagname, or null if none.
   */
  @Override
  public Restriction lookupRestriction(String tagname)
  {
    // Only the first match by tag name is returned, and the base chain is not searched.
    for(Restriction restriction : this.restrictions) {
      if(restriction.getTagname().equals(tagname)) {
        return restriction;
      }
    }

    return null;
  }

  /**
   * Checks a value against the restrictions of the base and of this definition. A violation of any of the cumulated
   * restricting criteria results in a TechnicalException.
   *
   * @param def   this node is used to provide context in the exception.
   * @param value an instance of Double, Long or String (depending on the base type)
   */
  @Override
  public void checkRestrictions(QName def, Object value)
          throws TechnicalException
  {
    // Base restrictions are checked first, so a value violating both is reported by the base.
    this.base.checkRestrictions(def, value);

    for(Restriction restriction : this.restrictions) {
      restriction.checkRestriction(def, value);
    }
  }

  /**
   * Removes the given restriction.
   *
   * @return true iff the restriction was contained and removed
   */
  public boolean removeRestriction(Restriction restr)
  {
    return this.restrictions.remove(restr);
  }

  /**
   * Restricts this simple type definition with the requested value. An existing restriction of the same class is
   * overwritten. The restriction is expected to be allowed by the base type.
   */
  public void setRestriction(Restriction restriction)
  {
    // The assert only runs with assertions enabled. Otherwise a disallowed restriction is
    // accepted.
    assert restriction.isAllowedFor(this.base.getBaseType());
    Class<? extends Restriction> rclass = restriction.getClass();

    Restriction instance = null;
    // check if a restriction of this class already exists
    for(Restriction rest : this.restrictions) {
      // Classes are compared exactly, so a subclass counts as a different restriction kind.
      if(rest.getClass() == rclass) {
        instance = rest;
        break;
      }
    }

    if(instance == null) {
      // add new restriction if no restriction of this class
      try {
        // The restriction class needs an accessible no-argument constructor.
        instance = rclass.newInstance();
      }
      catch(InstantiationException e) {
        LogHelper.logError("Failed to create restriction " + rclass.getName(), e);
      }
      catch(IllegalAccessException e) {
        LogHelper.logError("Failed to create restriction " + rclass.getName(), e);
      }
      this.restrictions.add(instance);
    }

    // (re) initialize restriction instance
    instance.copyFrom(restriction);
  }

  /**
   * Checks if this simple type definition has the same type structure as another: equal base structure and the same
   * restrictions.
   *
   * @param def the definition to compare with this
   * @return <code>true</code> iff both definitions type the same.
   */
  @Override
  public boolean hasEqualStructure(SimpleTypeDefInterface def)
  {
    if(!(def instanceof SimpleTypeDef))
      return false; // not a SimpleTypeDef

    SimpleTypeDef other = (SimpleTypeDef) def;

    if(!this.base.hasEqualStructure(other.base))
      return false; // base type differs

    int rlen = this.restrictions.size();
    Collection<Restriction> otherRest = other.getRestrictions();

    // Order is ignored. Matching counts plus containment of each restriction decide equality.
    if(otherRest.size() != rlen)
      return false; // different number of restrictions

    for(Restriction rest : this.restrictions) {
      if(!otherRest.contains(rest))
        return false; // this and other definitions have incompatible restrictions
    }

    // no different restrictions found
    return true;
  }

}
