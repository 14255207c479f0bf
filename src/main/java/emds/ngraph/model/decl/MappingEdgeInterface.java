package emds.ngraph.model.decl;

/**
 * An edge of a mapping graph; it belongs to the structure (mapping) that holds it.
 */
public interface MappingEdgeInterface extends EdgeInterface
{
}
