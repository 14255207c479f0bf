package emds.epi.decl.modell.process;

import emds.epi.decl.modell.ProcessScenario;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub-process is an attempt to group different activities together into a local transaction.
 * It provides only transactional input and output parameters. 
 * <p>
 * If an embedded subprocess will be  passed, the simple model will issue only <b>one</b>
 * transaction. This behavior provides a possibility to group transactional resources which
 * does not support XA and therefore also no feasible concept for commit and rollback.<br>
 * In a transactional sub-process each activity can call the commit/rollback for its resource but the
 * calls will be ignored by the transaction manager and only occurs at the end of this sub-process.
 * <p>
 * 
 * <b>Transactional model</b><br>
 * <ul>
 * <li>Before the first activity of a sub process is started, all parameters have to be provided.
 * <li>overlapping names of symbols from a sub process and the main are not copied. This means,
 * the fields must be "mapped" by the user manually.</li>
 * <li>After the start of a sub process no update to the contexts will be visible in the main process.</li>
 * </ul>
 * <p>
 * <b>Debug and "single Step"</b><br>
 * To allow the process debugger to <ul>
 * <li><i>step into</i> and handle a collection of sub processes as a single step the type of the sub
 * process must be known from the model. So this type flag allows the debugger to distinct between
 * different type.
 * <li>Remark: no distinction between transactional and non-transactional
 * </ul>
 *
 */
@SuppressWarnings("serial")
public class SubProcessEmbedded extends SubProcess {
    	/**
    	 * The flow objects and annotations grouped inside this subprocess. Both lists start empty,
    	 * never null.
    	 */
    	private List<FlowObject> processObjects = new ArrayList<>();
    	private List<Annotation> annotations = new ArrayList<>();
    	
        /**
         * Package-private constructor. The given subType is passed through unchanged.
         */
        SubProcessEmbedded(int id, String displayText,
                final SubProcessType subType) {
            super(id, displayText, subType);
        }

    /**
     * The clone gets its own list containers holding the same elements. changeReferencedObjects()
     * later points them at the objects of another model.
     */
    @Override
	public SubProcessEmbedded clone() {
		final SubProcessEmbedded cloned = (SubProcessEmbedded) super.clone();
		cloned.processObjects = new ArrayList<>(processObjects);
		cloned.annotations = new ArrayList<>(annotations);

		return cloned;
	}

		/**
		 * Each grouped object and annotation is replaced by the one with the same ID in origin,
		 * keeping the order. Whatever the lookup returns is stored unchecked.
		 */
		@Override 
        public void changeReferencedObjects(ProcessScenario processScenario, ProcessModell origin) {
            super.changeReferencedObjects(processScenario, origin);

            final List<FlowObject> newObjects = new ArrayList<>(processObjects.size());
            for (FlowObject object : processObjects) {
                final int id = object.getID();
                final FlowObject newObject = origin.getFlowObjectByID(id);
                newObjects.add(newObject);
            }
            this.processObjects = newObjects;
            
            final List<Annotation> newAnnotations = new ArrayList<>();
            for (Annotation annotation : annotations) {
                final int id = annotation.getID();
                final Annotation newAnnotation = origin.getAnnotationById(id);
                newAnnotations.add(newAnnotation);
            }
            this.annotations = newAnnotations;
        }

        /**
         * Embedded subprocesses report no support for global transactions.
         */
        @Override
        public boolean canHandleGlobalTransaction() {
            return false;
        }

}
