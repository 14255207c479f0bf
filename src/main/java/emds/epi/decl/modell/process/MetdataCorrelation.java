package emds.epi.decl.modell.process;

/**
 * Repräsentiert eine Korrelation anhand der Eigenschaft einer Nachricht auf deren Nachrichtenkanal.
 */
public class MetdataCorrelation
{
	/**
	 * Plain holder of a property name and the value to match; neither is checked, and both are
	 * null until set.
	 */
	String property;
	
	String matchValue;

	/**
	 * @return the matchValue
	 */
	public String getMatchValue() {
		return matchValue;
	}

	/**
	 * @param matchValue the matchValue to set
	 */
	public void setMatchValue(String matchValue) {
		this.matchValue = matchValue;
	}

	/**
	 * @return the property
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * @param property the property to set
	 */
	public void setProperty(String property) {
		this.property = property;
	}
}
