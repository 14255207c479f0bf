package emds.webservice.type;

/**
 * A helper interface that tells the parser or schema creator that we encountered a java field that is a collection or iterator object.
 */
public interface IteratorType
{

}
