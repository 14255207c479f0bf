package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

/**
 * A sub-process is an attempt to group different activities together to perform a set of of activities
 * which are somehow semantically related to the current process.
 * <p>
 * The independent subprocess is handled as own simple process. It has own scope, log and debug file. 
 * However it does support neither the transactional possibilities nor pun scripts, pins or delays.
 * <p>
 * The subprocess is handled semantically like <i>Task</i>. It communicates with the process for setting
 * the context via properties. Differently than a service task a process can only provide values, it 
 * cannot <i>flush</i> values over and over (e.g. fire-and-forget). So every change inside the sub process is 
 * related to the point of time when the sub process was called.
 * <p>
 * If a sub process was called synchronously the caller propagates a call completion token when
 * the the sub process was called / started. This call completion token will be returned to the caller
 * as soon as the sub process is running or has been completed. Also property updates only were allowed here.
 * If the property is <i>bound</i> to a process scope variable the change is also done synchronously.
 * <p>
 * If a sub process was called asynchronously there is no call completion token. Any change is 
 * propagated as soon as possible. Here only process "global" context symbols (scop!) are allowed.
 * <p>
 * To allow the process debugger to create a "single Step" this model must know the type of the sub 
 * process. So this type flag allows the debugger to distinct between different type.
 * <ul><i>
 * <li>Remark: no distinction between transactional and non-transactional
 * <li>Call completion model must check for the <code>AsyncXxx</code> operation or <code>startSynchron</code>
 * flag to identify the correct location for the token.
 * </i></ul>
 *
 *
 */
@SuppressWarnings("serial")
public class SubProcessIndependent extends SubProcess {

	/**
	 * Fields are package-private, so other classes in this package can read and set them directly.
	 */
	List<Parameter> storedProperties;
	Reference<ProcessModell> m_processRef;
	Reference<ServiceInterface> serviceInterface;
	/**
	 * Defaults to synchronous start until set otherwise.
	 */
	boolean startSynchron = true;

	public SubProcessIndependent(int id, String displayText) {
		// The subprocess type is always IDEPENDENT for this class.
		super(id, displayText, SubProcessType.IDEPENDENT);
	}

	/**
	 * Only storedProperties is replaced. The process and interface references remain the ones
	 * super.clone() left in the copy.
	 */
	@Override
	public SubProcessIndependent clone() {
		final SubProcessIndependent cloned = (SubProcessIndependent) super.clone();
		cloned.storedProperties = TypeHelper.cloneParameterList(storedProperties);
		return cloned;
	}

	/**
	 * @return the processRef
	 */
	public Reference<ProcessModell> getProcessRef() {
		return m_processRef;
	}

	/**
	 * @param ref the processRef to set
	 */
	public void setProcessRef(Reference<ProcessModell> ref) {
		this.m_processRef = ref;
	}
	
	/**
	 * Depending from the "sync" attribute of the service symbol.
	 * @return the startSynchron
	 */
	public boolean isStartSynchron() {
		return startSynchron;
	}

	/**
	 * @param startSynchron the startSynchron to set
	 */
	public void setStartSynchron(boolean startSynchron) {
		this.startSynchron = startSynchron;
	}

	/**
	 * With a scenario, the referenced process is loaded and its properties replace the stored
	 * list. Without one, the last stored list is returned, which is null if nothing was ever
	 * loaded.
	 */
	@Override
	public List<Parameter> getProperties(ProcessScenarioReader processScenario) {
		if (processScenario != null) {
			final ProcessModell modell = processScenario.load(m_processRef);
			storedProperties = modell.getProperties();
		}
		return storedProperties;
	}
	
	@Override
	public void getReferenceElements (ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		// m_processRef and serviceInterface are added even when null.
		addReferencedMessageTypes(storedProperties, referenceList);
		referenceList.add(m_processRef);
		referenceList.add(serviceInterface);
	}

	@Override
	public boolean canHandleGlobalTransaction() {
		return true;
	}

}
