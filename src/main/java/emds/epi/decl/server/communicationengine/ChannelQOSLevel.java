/*
 * Holds the quality-of-service settings requested for one message type: QualityOfService,
 * mass-data flag, queue, priority and direct start. combine folds further requests into this one,
 * so the result is at least as strong as each input.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.common.QualityOfService;

import javax.xml.namespace.QName;

/**
 * Specifies the requested QualityOfService for a particular channel. The caller
 * can then specify how transaction boundaries should be handled
 * 
 * 
 */
public class ChannelQOSLevel {
	private QName messsageType;
	private QualityOfService qos;
	private boolean optimizeForMassdata;
	private String queue;
	private int priority;
	private boolean startDirect;

	public ChannelQOSLevel() {
		messsageType = null;
		qos = QualityOfService.VOLATILE;
		optimizeForMassdata = false;
		queue = null;
		// Integer.MIN_VALUE is the lowest possible int, so any priority from a combined sub-level
		// replaces it. startDirect is left at its default of false.
		priority = Integer.MIN_VALUE;
	}

	public ChannelQOSLevel(QName messsageType, QualityOfService qos, boolean optimizeForMassdata, String queue,
			int priority, boolean startDirect) {
		this.messsageType = messsageType;
		this.qos = qos;
		this.optimizeForMassdata = optimizeForMassdata;
		this.queue = queue;
		this.priority = priority;
		this.startDirect = startDirect;
	}

	/**
	 * Merges sub into this object, and only ever raises the settings. Flags become true if either
	 * side is true, qos takes the higher ordinal and priority takes the maximum. The queue changes
	 * only when sub asks for "Fifo.Sequential". Example: from the defaults, combining a sub with
	 * priority 5 yields priority 5. sub and both qos values must be non-null, because ordinal() is
	 * called on them.
	 */
	public void combine(ChannelQOSLevel sub) {
		if (sub.startDirect) {
			startDirect = true;
		}
		if (qos.ordinal() < sub.qos.ordinal()) {
			qos = sub.qos;
		}
		if (sub.optimizeForMassdata) {
			optimizeForMassdata = sub.optimizeForMassdata;
		}
		if (sub.queue != null && "Fifo.Sequential".equals(sub.queue)) {
			queue = sub.queue;
		}
		if (priority < sub.priority) {
			priority = sub.priority;
		}
	}

	public QName getMesssageType() {
		return messsageType;
	}

	public QualityOfService getQos() {
		return qos;
	}

	public boolean isOptimizeForMassdata() {
		return optimizeForMassdata;
	}

	public String getQueue() {
		return queue;
	}

	public int getPriority() {
		return priority;
	}
	
	

	public boolean isStartDirect() {
		return startDirect;
	}
}
