package emds.mapping;

/**
 * Simple data structure holding locations for a tree or node mapping view,
 * depending on the given expression.
 * The expression defines tree mapping in case of ScenarioElement or ProcessVariable
 * And defines a node mapping in case of an Expression residing in such a mapping.
 */
public class LocationInfo {
	/**
	 * Tree mapping location, relevant in case of ScenarioElement or ProcessVariable expression
	 */
	public int treeMappingX, treeMappingY;
	/**
	 * Node mapping location, relevant in case of Expressions in a Node mapping
	 */
	public int nodeMappingX, nodeMappingY;

	/**
	 * All four coordinates are always set. writePosition stores the tree pair as xpos/ypos and the
	 * node pair as xloc/yloc.
	 */
	public LocationInfo(int treeMappingX, int treeMappingY, int nodeMappingX, int nodeMappingY) {
		this.treeMappingX = treeMappingX;
		this.treeMappingY = treeMappingY;
		this.nodeMappingX = nodeMappingX;
		this.nodeMappingY = nodeMappingY;
	}

}
