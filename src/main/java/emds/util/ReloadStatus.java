package emds.util;

/**
 * Outcome given to each element or process when a deployment is reloaded. The note on each
 * constant tells when it applies.
 */
public enum ReloadStatus {
	NEW,	//!< the element is completely new and can be added to the service engine including all 
				//!< referenced elements
	
	SHADOW, //!< the element is not completely new, i.e. it has been referenced from a new element
					//!< that needs to be placed in the catalog. This could only happen in a hierarchy reload.
	
	REPLACE, //!< the element needs to replace the old element and all referenced elements, i.e. a completely
					 //!< standalone process changed
	
	INCOMAPTIBLE, //!< the element could be added to the service engine, but will interfere with other running processes
	
	MISSING, //!< the element was compatible but references an element (interface or process) which does not exist
					 //!< already and may be added in a separate reload
	
	DELETE, //!< the process is in the runtime database but no longer deployed -> delete
					
	INVALID, //!< Problem during reload: process not compatible to new epi version
	
	/**
	 * Unlike NEW, this registration is triggered by a reference from another new process.
	 */
	NEW_REFERENCED //!< The process is new and will be registered because it is referenced by another new process
}
