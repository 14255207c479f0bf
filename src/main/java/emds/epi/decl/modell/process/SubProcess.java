package emds.epi.decl.modell.process;

/**
 * A sub-process is an abstract class definition which defines the type of sub process.
 * It can be either an embedded or an independent process.
 * <p>
 * <b>Embedded Subprocess</b><br>
 * An embedded subprocess is a process to group sub activities and define a local transaction.
 * It uses a transactional attribute to confirm the encapsulation of sub activities.
 * If an embedded subprocess will be  passed, the empty model will issue only <b>one</b>
 * transaction. This behavior provides a possibility to group transactional resources which
 * does not support XA and therefor also no feasible concept for commit and rollback.
 * In a transactional sub-process each activity can call the commit/rollback for its resource but the
 * calls will be ignored by the transaction manager and only occurs at the end of this sub-process.
 * <p>
 * <b>Independent Subprocess</b><br>
 * The independent subprocess is an own simple process, which has own scope for log and debug. However
 * it does support neither the transactional possibilities and only input/output parameters but not other
 * artifacts like the embedded subprocess.
 * <p>
 * <b>Transactional model</b><br>
 * Before the first activity of a sub process is started, all parameters have to be provided.
 * After the start of a sub process no update to the contexts will be visible in the main process.
 * <p>
 * This model has the advantage that the main process can remain in the current activity while the
 * sub process is still running without blocking any context or it can wait to get the response at
 * a later activity.
 * <p>
 * <b>Debug and "single Step"</b><br>
 * To allow the process debugger to <ul>
 * <li><i>step into</i> and handle a collection of sub processes as a single step the type of the sub
 * process must be known from the model. So this type flag allows the debugger to distinct between
 * different type.
 * <li>Remark: no distinction between transactional and non-transactional
 * </ul><i>step into</i>
 * interiors of sub processes.</i>
 *    
 */
@SuppressWarnings("serial")
public abstract class SubProcess extends Activity {
    /**
     * Subclasses use the constant names as they stand, for example IDEPENDENT in
     * SubProcessIndependent.
     */
    public enum SubProcessType {
        /* Definition of instantiation for this kind of sub process */
        EMBEDDED, IDEPENDENT;
    }

    /**
     * Only sequence edges are allowed: one as SOURCE and up to Integer.MAX_VALUE as DESTINATION.
     * Message edges are not listed.
     */
    private final static transient Restriction[] RESTRICTIONS = {
        new Restriction(EdgeSequence.class, 1, NodeRole.SOURCE),
        new Restriction(EdgeSequence.class, java.lang.Integer.MAX_VALUE, NodeRole.DESTINATION)
     };
	
	/**
	 * Set once in the constructor; there is no setter.
	 */
	private SubProcessType m_subType;
	private boolean isTransactional;

	
	protected SubProcess(int id, String displayText, SubProcessType subType) {
		super(id, displayText);
		m_subType = subType;
	}
	
	
	@Override
	public Restriction[] getRestrictions () {
		return RESTRICTIONS;
	}
	
	
	/**
	 * Accepts every trigger the base class accepts, and in addition Cancel and Compensation.
	 */
	@Override
	protected boolean checkTriggerType (Trigger trigger) {
	    if (super.checkTriggerType(trigger))
	        return true;
		if ((trigger instanceof Cancel) ||
				(trigger instanceof Compensation))
			return true;
		return false;
	}
	
	/**
     * @return true if this sub process should be handled as single step, false otherwise
     */
    public boolean isTransactional() {
        return isTransactional;
    }
    
	/**
	 * Set the marker to handle this sub process as single step, true otherwise false.
	 */
	public void setTransactional(boolean isSingleStep) {
        // The same flag is read both as the transactional marker and as the single-step marker.
        this.isTransactional = isSingleStep;
    }
    
	
	/**
	 * Get the defined type of this sub process implementation.
	 * @return type of this sub process
	 */
	public SubProcessType getSubProcessType () {
		return m_subType;
	}
	
}
