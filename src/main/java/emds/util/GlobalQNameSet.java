package emds.util;

import emds.epi.decl.server.queuing.QueueConstants;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * This class stores a list of global QName values and a list of normal QName values.
 * 
 *
 */
public class GlobalQNameSet 
{
	Set<QName> local = new HashSet<QName>();
	Set<String> global = new HashSet<String>();

	public void add(QName value)
	{
		// Global topics are stored by namespace only, so one entry covers every name in that
		// namespace.
		if(QueueConstants.isGlobalTopic(value))
		{
			this.global.add(value.getNamespaceURI());
		} else {
			this.local.add(value);
		}
	}
	
	/**
	 * If this queue/application/global name is contained already.
	 * Both the value itself and the global entry of its namespace are
	 * checked.
	 * 
	 * @param value
	 * @return
	 */
	public boolean containsGlobal(QName value)
	{
		// True if the name is paused itself or through its namespace's global entry.
		return this.local.contains(value) || this.global.contains(value.getNamespaceURI());
	}
	
	/**
	 * Get the real name of the reason, by which this value is already paused.
	 * 
	 * @param value
	 * @return the reason this value is paused. The returned QName will be equal to param value, if 
	 * the value itself was paused locally. Otherwise the global topic of the value's namespace
	 * is returned.
	 */
	public QName getReason(QName value)
	{
		if(this.local.contains(value))
		{
			return value;
		}
		
		// Callers should check containsGlobal first, because this returns the global topic
		// whenever the value is not stored locally.
		return QueueConstants.getGlobalTopic(value.getNamespaceURI());
	}
	
	/**
	 * If the value is paused because the global status of the same application is paused.
	 * 
	 * @param value
	 * @return
	 */
	public boolean isGlobalPaused(QName value)
	{
		return this.global.contains(value.getNamespaceURI());
	}
	
	/**
	 * If the value is locally paused.
	 * 
	 * @param value
	 * @return
	 */
	public boolean isLocalPaused(QName value)
	{
		return this.local.contains(value); 
	}

	/**
	 * Remove this value. If this value is already paused because the global status of the
	 * same application is set to pause, then this value will not get unpaused. It has to
	 * be unpaused in the global status.
	 * 
	 * @param value
	 */
	public void remove(QName value)
	{
		// Removing a normal name never clears its namespace's global entry. Only removing the
		// global topic itself does.
		this.local.remove(value);
		if(QueueConstants.isGlobalTopic(value))
		{
			this.global.remove(value.getNamespaceURI());
		}		
	}
	
}
