/*
 * The contract for collecting child element group members from either a content definition or an
 * element group, with a navigator for reaching definitions in other schemas.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

public interface ElementCollector {

    List<ElementGroupMember> collectElements(SchemaNavigator navigator, ParsedSchema schema, ContentDef contentDef)
    	throws EpiBaseException;
    
	List<ElementGroupMember> collectElements(SchemaNavigator navigator, ParsedSchema schema, AbstractElementGroup aeg)
			throws EpiBaseException;
}
