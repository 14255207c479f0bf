package emds.epi.decl.server.message;

/** Allows to filter messages within a message list.
 */
public interface SearchPredicate {
}
