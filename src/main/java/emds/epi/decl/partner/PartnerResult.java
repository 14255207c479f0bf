package emds.epi.decl.partner;

/**
 * Returns how many partners a result holds.
 */
public interface PartnerResult {
	/**
	 * @return Anzahl der Partner
	 */
	public int size();
}
