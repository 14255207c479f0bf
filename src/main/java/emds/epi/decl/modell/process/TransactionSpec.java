/*
 * Holds one process transaction setting: a type string that is either "STANDARD" or "2PC", a
 * demarcation int and a timeout. The factory turns a type index into one of the two type
 * constants. isStandard compares the stored type with the standard constant, so a null type or any
 * other string reports false. clone makes a shallow copy of the fields.
 */
package emds.epi.decl.modell.process;

public class TransactionSpec implements Cloneable {
	public static final String TA_TYPE_STANDARD = "STANDARD";
	public static final String TA_TYPE_2PC = "2PC";
	/**
	 * The entries follow the index that createTransactionSpec maps: index 0 is described as
	 * standard, index 1 as two-phase commit.
	 */
	public static String[] TA_DESCRIPTION = { "Transaction per activity (Standard)",
			"Global transaction with XA-Resources( 2-Phase-Commit)" };

	public static final int TA_DEMARCATION_NEW = 0;
	public static final int TA_DEMARCATION_USE = 1;

	private String transactionType;
	private int demarcation;
	private long timeout;

	public static TransactionSpec createTransactionSpec(int typeIndex, int demarcation) {
		TransactionSpec taSpec = new TransactionSpec();
		// Only index 1 selects 2PC; 0, a negative index or any other index gives STANDARD, so 2
		// also gives STANDARD.
		taSpec.setTransactionType(typeIndex == 1 ? TA_TYPE_2PC : TA_TYPE_STANDARD);
		taSpec.setDemarcation(demarcation);
		return taSpec;
	}

	public TransactionSpec() {
	}

	public boolean isStandard() {
		return TA_TYPE_STANDARD.equals(transactionType);
	}

	@Override
	public TransactionSpec clone() {
		try {
			return (TransactionSpec) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw here; the null return
			// only satisfies the checked exception.
			return null;
		}
	}

	public TransactionSpec(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public int getDemarcation() {
		return demarcation;
	}

	public void setDemarcation(int demarcation) {
		this.demarcation = demarcation;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
