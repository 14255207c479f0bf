/*
 * Describes the content of a type: its base type, the restriction flag and restrictions, complex
 * and mixed content flags, an element group and an attribute group. Setting a non-null element
 * group turns complexContent on, and adding a restriction turns the restriction flag on; these
 * calls never turn either flag off. mark and unmark work with a TypeExpander, through expandId, to
 * detect recursion while types are expanded.
 */
package emds.epi.decl.modell.schema;

import emds.mapping.type.Restriction;
import emds.mapping.type.XMLSchemaAnnotation;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class ContentDef {
    
	private XMLSchemaAnnotation annotation;

	/**
     * Name des Basistyps, von dem diese ContentdDefinition abgeleitet (extended/restricted) wurde
     */
    private QName baseName;
    
    /**
     * <code>true</code>, falls content def restriction von baseName ist
     */
    private boolean restriction;

    /**
     * <code>true</code>, falls complex content
     */
    private boolean complexContent = false;
    
    /*
     * If true, allowes characters in addition to elements 
     */
    private boolean mixedContent = false; 

    /**
     * Liste der Restriction-Elemente
     */
    private final List<Restriction> restrictions = new LinkedList<Restriction>();
    
    /**
     * List der Elemente
     */
    private AbstractElementGroup elementGroup;
    
    /**
     * List der Attribute-Elemente
     */
    private final AttributeGroup attributeGroup = new AttributeGroup();

    /**
     * unmark resets this to 0. Being transient, it is left out of Java serialization.
     */
    transient int expandId;

    public String toString() {
    	return "anonymous type";
    }
    public final boolean isSimpleType() {
        // A simple type needs both simple content (no element group was ever set) and no
        // attributes. Content with one attribute and no elements is simple content but not a
        // simple type.
        return isSimpleContent() && attributeGroup.isEmpty();   
    }

    public final boolean isSimpleContent() {
        return !complexContent;
    }
    
    public final boolean isComplexContent() {
        return complexContent;
    }

    public final void setComplexContent() {
        complexContent = true;
    }


    public void setMixed(boolean isMixed) {
    	mixedContent = isMixed;
    }
    public boolean hasMixedContent()
    {
    	return mixedContent;
    }
    
    /**
     * Anonymous content has no type name, so this returns null and toString gives a fixed text.
     */
    public String getTypeName() {
        return null;
    }

    final boolean mark(TypeExpander expansionContext, String id) {
        // The result comes from the expansion context's checkRecursion for this content and the
        // given id.
        return expansionContext.checkRecursion(this, id);
    }

    final void unmark() {
    	expandId = 0;
    }
	public XMLSchemaAnnotation getAnnotation() {
		return annotation;
	}
	public void setAnnotation(XMLSchemaAnnotation annotation) {
		this.annotation=annotation;
	}
	public QName getBaseName() {
		return baseName;
	}
	public void setBaseName(QName name) {
		this.baseName = name;
	}
	public boolean isRestriction() {
		return restriction;
	}
	public void setRestriction(boolean restricted) {
		this.restriction = restricted;
	}
	public List<Restriction> getRestrictions() {
		return restrictions;
	}
	public void addRestriction(Restriction r) {
		this.restrictions.add(r);
		// Any added restriction marks the content as a restriction. Removing items from the
		// returned list does not clear the flag.
		setRestriction(true);
	}
    public AbstractElementGroup getElementGroup() {
		return elementGroup;
	}
	public void setElementGroup(AbstractElementGroup elementGroup) {
		this.elementGroup = elementGroup;
		// Passing null leaves complexContent unchanged, so content that once had a group stays
		// complex.
		if (elementGroup!=null)
			setComplexContent();
	}
    public AttributeGroup getAttributeGroup() {
		return attributeGroup;
	}
    public List<AttributeGroupMember> getAttributeGroupMembers() { 
		// Returns the group's internal list, so added members change isSimpleType.
		return attributeGroup.getMembers();
	}
}
