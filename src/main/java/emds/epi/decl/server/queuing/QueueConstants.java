package emds.epi.decl.server.queuing;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.ProcessModell;

import javax.xml.namespace.QName;

/**
 * Queue Implementation Related Constants
 */
public class QueueConstants {

	/**
	 * QName takes these strings literally, so DEFAULT_TOPIC's namespace URI includes the braces.
	 */
	public static final String DEFAULT_OWNER = "{urn:emds:orchestra}";

	public static final String DEFAULT_NAME = "{default}";

	public static final String DEFAULT_IDENTIFIER = "scenario:global";

	/**
	 * default topic for all message
	 */
	public static final QName DEFAULT_TOPIC = new QName(DEFAULT_OWNER, DEFAULT_NAME);

	/**
	 * empty default tick
	 */
	public static final String EMPTY_TICK = null;
	
	/**
	 * name of the sequential fifo queue
	 */
	public static final String QUEUE_NAME_FIFO_SE = "Fifo.Sequential";
	
	/**
	 * defines a best effort queue sort has no influence
	 */
	public static final String QUEUE_NAME_BEST_EFFORT = null;
	
	/**
	 * defines the queue for standard work items
	 */
	public static final String STANDARD_QUEUE = QUEUE_NAME_BEST_EFFORT;

	/**
	 * @param workItem
	 * @param topic
	 * @return
	 */
	public static boolean topicMatch(WorkItem workItem, QName topic) {
		// A global topic matches any work item topic in the same namespace, which is the scenario.
		// Otherwise the QNames must be equal. For example, {s1}scenario:global matches
		// {s1}Process:42.
		if (isGlobalTopic(topic)) {
			return workItem.getTopic().getNamespaceURI().equals(topic.getNamespaceURI());
		}
		
		return topic.equals(workItem.getTopic());
	}

	/**
	 * @param other
	 * @param topic
	 * @return
	 */
	public static boolean topicMatch(QName other, QName topic) {
		if (isGlobalTopic(topic)) {
			return other.getNamespaceURI().equals(topic.getNamespaceURI());
		}
		
		return topic.equals(other);
	}

	/**
	 * @param scenario
	 * @return
	 */
	public static QName getGlobalTopic(String scenario) {
		return new QName(scenario, DEFAULT_IDENTIFIER);
	}
	
	/**
	 * @param topic
	 * @return
	 */
	public static boolean isGlobalTopic(QName topic) {
		// Only the local part decides this. The topic must be non-null.
		return topic.getLocalPart().equals(DEFAULT_IDENTIFIER);
	}

	/**
	 * @param reference
	 * @return
	 */
	public static QName getTopicForReference(Reference<?> reference) {
		// The namespace is the scenario ID and the local part is type:id. For example, scenario
		// s1, type Process and id 42 give {s1}Process:42.
		return new QName(reference.getProcessScenarioID(), 
				reference.getTypeName() + ":" + reference.getID());
	}

	/**
	 * @param processModell
	 * @return
	 */
	public static QName makeTopicForProcessModell(String processModell) {
		Reference<ProcessModell> reference = ReferenceFactory.createReferenceFromQName(QName.valueOf(processModell), ProcessModell.class);
		return getTopicForReference(reference);
	}

	/**
	 * @param topic
	 * @param targetClass
	 * @return
	 */
	public static <T extends ScenarioElement> Reference<T> getReferenceForTopic(QName topic, Class<T> targetClass) {
		String scenarioID = topic.getNamespaceURI();
		// Splits at the first colon, so the id may itself contain colons. A local part without a
		// colon makes substring throw.
		int idx = topic.getLocalPart().indexOf(":");
		String type = topic.getLocalPart().substring(0, idx);
		String id = topic.getLocalPart().substring(idx + 1);
		
		return ReferenceFactory.createReferenceFromParameters(scenarioID, type, id, targetClass); 
	}

	/**
	 * @param reference
	 * @return
	 */
	public static QName makeTopicForSaveProcessStart(Reference<ProcessModell> reference) {
		// Here the type moves into the namespace, giving {s1:Process}42. This keeps the topic
		// apart from getTopicForReference's topic for the same reference.
		return new QName(reference.getProcessScenarioID() + ":" + reference.getTypeName(), "" + reference.getID());
	}
}
