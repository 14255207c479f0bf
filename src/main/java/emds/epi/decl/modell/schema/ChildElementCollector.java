/*
 * Flattens the element content of a schema type into one list. Element declarations are added
 * directly, sequence groups are resolved and walked into, and any group that is not a sequence is
 * added whole. Both entry points reset the result list and store the navigator in fields that the
 * visit methods share, so one instance must not run two collections at once.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.List;

public class ChildElementCollector implements ElementCollector {
    
	private List<ElementGroupMember> resultList;
    private SchemaNavigator navigator;

    public List<ElementGroupMember> collectElements(SchemaNavigator navigator, ParsedSchema currentSchema, 
    		AbstractElementGroup group) throws EpiBaseException {
        this.navigator = navigator;
        resultList = new ArrayList<ElementGroupMember>();
        // The top group is resolved and its members are visited whatever its order type is,
        // whereas nested groups go through the sequence check in visitAbstractGroup.
        ElementGroup elementGroup = group.resolveReference(currentSchema, navigator);
        for(ElementGroupMember member :  elementGroup.getMembers())
    		visitGroupMember(currentSchema, member);
        return resultList;
    }

    public List<ElementGroupMember> collectElements(SchemaNavigator navigator, ParsedSchema currentSchema, 
    		ContentDef contentDef) throws EpiBaseException {
        this.navigator = navigator;
        resultList = new ArrayList<ElementGroupMember>();
        AbstractElementGroup group = contentDef.getElementGroup();
        // Content with no element group, such as simple content, gives an empty list.
        if(group!=null)
        	visitAbstractGroup(currentSchema, group);
        return resultList;
    }

    private void visitAbstractGroup(ParsedSchema currentSchema, AbstractElementGroup group) throws EpiBaseException {
    	ElementGroup elementGroup = group.resolveReference(currentSchema, navigator);
        // For a sequence that holds an element and a choice, the result is the element followed by
        // the resolved choice group as a single entry.
        if(!"sequence".equals(elementGroup.getOrderType())) {
        	resultList.add(elementGroup);
        	return;
        }
        for(ElementGroupMember member : elementGroup.getMembers()) {
            visitGroupMember(currentSchema, member);
        }
    }

    private void visitGroupMember(ParsedSchema currentSchema, ElementGroupMember member) throws EpiBaseException {
    	// Members that are neither elements nor element groups are skipped.
    	if(member instanceof AbstractElement)
        	resultList.add((AbstractElement)member);   	
    	else if (member instanceof AbstractElementGroup)
       		visitAbstractGroup(currentSchema, (AbstractElementGroup)member);
    }

}
