package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 *
 * This interface must be implemented by a java class that is calles from the
 * mapping engine to perform a step.
 *
 *
 */
public interface ExternalJavaMapping {


	/**
	 *
	 * This method injects the expected message types for input and output.
	 *
	 * @param inputMessageType
	 * @param outputMessageType
	 */
	public void setMessageTypes(QName inputMessageType, QName outputMessageType);


	/**
	 * Called after setMessageTypes, so the expected input and output types are known when the
	 * mapping runs.
	 */
	public Message executeMessageMapping(Message message) throws EpiBaseException;
	
	
}
