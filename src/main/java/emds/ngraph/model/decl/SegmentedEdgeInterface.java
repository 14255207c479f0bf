package emds.ngraph.model.decl;

/**
 * An edge drawn in segments (as the parent-child relations of a tree).
 */
public interface SegmentedEdgeInterface extends EdgeInterface
{
}
