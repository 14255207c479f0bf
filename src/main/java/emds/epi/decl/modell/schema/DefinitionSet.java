/*
 * Holds the global definitions of one schema in six kinds: simple and complex types, elements,
 * attributes, element groups and attribute groups. Each kind has a map keyed by name and a list of
 * names in first-insertion order. The add methods keep each map and its list in step, so adding a
 * name again replaces the definition but keeps its first position. serialize walks the name lists
 * in a fixed kind order and passes each definition to a SchemaSerializer.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class DefinitionSet {

    /**
     * Four kinds use Catalog, so their lookup methods throw a ConfigurationException with a
     * localized kind name. Simple types and attribute groups use plain HashMaps, whose lookups
     * return null.
     */
    private final Catalog<TypeDefinition> complexTypeDefs;
    private final List<String> complexTypeNames;

    private final Map<String, TypeDefinition> simpleTypeDefs;
    private final List<String> simpleTypeNames;

    private final Catalog<ElementDef> elementDefs;
    private final List<String> elementDefNames;
    
    private final Catalog<AttributeDef> attributeDefs;
    private final List<String> attributeDefNames;

    private final Catalog<ElementGroupDef> elementGroups;
    private final List<String> elementGroupNames;

    private final Map<String, AttributeGroupDef> attributeGroups;
    private final List<String> attributeGroupNames;

    /**
     * Package-private. The catalog kind names are resolved from localized strings once, here.
     */
    DefinitionSet() {
        complexTypeDefs = new Catalog<TypeDefinition>(LocalizedStringRepository.get("xml.complex_type_definition"));
        complexTypeNames = new ArrayList<String>();
        
        simpleTypeDefs = new HashMap<String, TypeDefinition>();
        simpleTypeNames = new ArrayList<String>();

        elementDefs = new Catalog<ElementDef>(LocalizedStringRepository.get("xml.element_definition"));
        elementDefNames = new ArrayList<String>();
        
        attributeDefs = new Catalog<AttributeDef>(LocalizedStringRepository.get("xml.attribute_definition"));
        attributeDefNames = new ArrayList<String>();
        
        elementGroups = new Catalog<ElementGroupDef>(LocalizedStringRepository.get("xml.element_group"));
        elementGroupNames = new ArrayList<String>();
        
        attributeGroups = new HashMap<String, AttributeGroupDef>();
        attributeGroupNames = new ArrayList<String>();
    }

    public boolean isEmpty() {
        // Only the name lists are checked. They are filled only together with the maps, so this is
        // true only when no definition of any kind was added.
        return  complexTypeNames.isEmpty() && simpleTypeNames.isEmpty() &&
                elementDefNames.isEmpty()  && 
                attributeDefNames.isEmpty() &&
                elementGroupNames.isEmpty() &&
                attributeGroupNames.isEmpty();
    }
    
    
    /**
     * Fuegt eine SimpleType-Definition dem SchemaElement-Katalog hinzu
     * @param typeName QName der SimpleType-Definition (global ID)
     * @param typeDef SimpleType-Definition selbst
     */
    public void addSimpleTypeDef(String typeName, TypeDefinition typeDef) {
        // put returns the previous value, and the name is appended only when there was none.
        // Adding "A" twice leaves one "A" in the list, mapped to the second definition.
        if (simpleTypeDefs.put(typeName, typeDef) == null)
        	simpleTypeNames.add(typeName);
    }

    
    /**
     * Fuegt eine ComplexType-Definition dem SchemaElement-Katalog hinzu
     * @param typeName QName der ComplexType-Definition (global ID)
     * @param typeDef ComplexType-Definition selbst
     */
    public void addComplexTypeDef(String typeName, TypeDefinition typeDef) {
        if (complexTypeDefs.put(typeName, typeDef) == null)
        	complexTypeNames.add(typeName);
    }

    /**
     * Fuegt eine Element-Definition dem SchemaElement-Katalog hinzu
     * @param elementName QName des Elements (global ID)
     * @param elementDef Element-Definition
     */
    public void addElementDef(String elementName, ElementDef elementDef) {
        if (elementDefs.put(elementName, elementDef) == null)
        	elementDefNames.add(elementName);
    }

    public void addAttributeDef(String attrName, AttributeDef attrDef) {
        if (attributeDefs.put(attrName, attrDef) == null)
        	attributeDefNames.add(attrName);
    }
    
    public List<String> getElementDefNames() {
		// Returns the internal list, so callers see later additions, and changing it changes the
		// order used by serialize.
		return elementDefNames;
	}
    
    public List<String> getComplexTypeNames() {
        return complexTypeNames;
    }

    public List<String> getSimpleTypeNames() {
        return simpleTypeNames;
    }

    public ElementDef lookupElementDef(String name) throws ConfigurationException {
        return elementDefs.lookup(name);
    }
    
    public boolean containsElementDef(String name) {
    	return elementDefs.containsKey(name);
    }
    
    public boolean containsTypeDef(String name) {
    	// A name counts if it is either a complex or a simple type, so both kinds share one name
    	// check.
    	return complexTypeDefs.containsKey(name) || simpleTypeDefs.containsKey(name);
    }

    public TypeDefinition lookupComplexTypeDef(String name) {
        // Uses get, not lookup, so a missing name gives null instead of an exception.
        return complexTypeDefs.get(name);
    }
    
    public TypeDefinition lookupSimpleType(String name) {
        return simpleTypeDefs.get(name);
    }



    public List<String> getAttributeDefNames() {
        return attributeDefNames;
    }

    public AttributeDef lookupAttributeDef(String name) throws ConfigurationException {
        // A missing name raises a ConfigurationException through Catalog.lookup.
        return attributeDefs.lookup(name);
    }

    
    public void addElementGroup(String groupName, ElementGroupDef elementGroup)
    {
    	// Follows the same first-insertion rule as the other add methods.
    	if (elementGroups.put(groupName, elementGroup) == null)
    		elementGroupNames.add(groupName);
    }
    
    public List<String> getElementGroupNames() {
		return elementGroupNames;
	}
    public ElementGroupDef lookupElementGroup(String groupName) throws ConfigurationException {
        return elementGroups.lookup(groupName);
    }
    
    
    public void addAttributeGroup(String groupName, AttributeGroupDef attributeGroup)
    {
    	if (attributeGroups.put(groupName, attributeGroup) == null)
    		attributeGroupNames.add(groupName);
    }
    
    public List<String> getAttributeGroupNames() {
		return attributeGroupNames;
	}
    
    public AttributeGroupDef lookupAttributeGroup(String groupName) {
        // A missing name gives null because attributeGroups is a plain HashMap.
        return attributeGroups.get(groupName);
    }
    
    
    		
    
    
    
	/**
	 * Writes simple types, then attribute groups, element groups, complex types, elements and
	 * attributes, each kind in insertion order. Simple types, attribute groups and complex types
	 * use an explicit null check that throws; element groups, elements and attributes rely on the
	 * Catalog lookup to throw. Any exception stops the walk after earlier definitions have already
	 * been written.
	 */
	public void serialize(SchemaSerializer ss) throws ConfigurationException, IOException, XMLStreamException {
		for(String name : simpleTypeNames) {
			TypeDefinition td = lookupSimpleType(name);
			if(td==null)
				throw new  ConfigurationException(LocalizedStringRepository.get("exception.unknown_simple_type_definition_{0}", new Object[]{name}));
			ss.writeSimpleTypeDef(name,td);
		}
		for (String name : attributeGroupNames) {
			AttributeGroupDef agd = lookupAttributeGroup(name);
			if (agd == null)
				throw new ConfigurationException(LocalizedStringRepository.get("exception.unknown_attribute_group_{0}",
						new Object[]{name}));
			ss.writeAttributeGroupDef(name, agd);
		}
		for(String name : elementGroupNames) {
			ElementGroupDef egd = lookupElementGroup(name);
			ss.writeElementGroupDef(name, egd);
		}
		for (String name : complexTypeNames) {
			TypeDefinition td = lookupComplexTypeDef(name);
			if(td==null)
				throw new  ConfigurationException(LocalizedStringRepository.get("exception.unknown_complex_type_definition_{0}", new Object[]{name}));
			ss.writeComplexTypeDef(name, td);
		}
		for(String name : elementDefNames) {
			ElementDef ed = lookupElementDef(name);
			ss.writeElementDef(name, ed);
		}
		for(String name : attributeDefNames) {
			AttributeDef ad = lookupAttributeDef(name);
			// Only the definition is passed here, without the name, unlike the other write calls.
			ss.writeAttributeDef(ad);
		}
	}

}
