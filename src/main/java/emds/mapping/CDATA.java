/*
 * Text for a CDATA section; a null argument becomes an empty string, so getTextContent never
 * returns null.
 */
package emds.mapping;

public final class CDATA {

	private final String textContent;

	public CDATA(String textContent) {
		if (textContent == null) {
			this.textContent = "";
		} else {
			this.textContent = textContent;
		}
	}

	public String getTextContent() {
		return textContent;
	}

	public boolean isEmpty() {
		return textContent.isEmpty();
	}
}
