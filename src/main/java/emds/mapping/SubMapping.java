package emds.mapping;

import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.data.StructuredContent;
import emds.mapping.expr.MappingContext;
import emds.mapping.type.AttributeDef;

import java.util.Set;

public interface SubMapping {
	/**
	 * get the position of this mapping.
	 * For child attributes this is the column index, 
	 * for node children, rows or columns (depending on the orientation)
	 */
	int getPosition();
	
	String getHumanReadableInfo();
	
	/**
	 * Adds this mapping's source attributes to the caller's set instead of returning a new one, so
	 * several mappings can fill one set.
	 */
	void getSourceAttributes(Set<AttributeDef> result);

	void perform(StructuredContent targetStruct, MessageConstructor constructor, MappingContext context) throws Exception;

}
