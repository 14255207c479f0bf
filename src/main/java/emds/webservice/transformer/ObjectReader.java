/*
 * Abstracts the reading side of deserialization: types open, inspect and close named elements in
 * document order, mirroring ObjectWriter.
 */
package emds.webservice.transformer;

public interface ObjectReader
{
	public boolean moveToFirstOccurence(String childName) ;
	public boolean hasElement(String name);
	public void openElement(String name) ;
	public String getAttribute(String attributeName);
	public void closeElement();
	public String readContent();
	public String getPath();
}
