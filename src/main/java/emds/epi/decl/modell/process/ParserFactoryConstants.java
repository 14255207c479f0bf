package emds.epi.decl.modell.process;

/**
 * Konstanten zur Typisierung von Ausdruckskomponenten
 */
public class ParserFactoryConstants
{
	/**
	 * Zeichencode, um die XPath-Typisierung festzustellen
	 */
	public static final String XPATH = "XPath";
	/**
	 * Zeichencode, um die Java-Typisierung festzustellen
	 */
	public static final String JAVA = "Java";

}
