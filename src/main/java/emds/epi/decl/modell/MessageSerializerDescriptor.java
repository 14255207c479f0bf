/*
 * Describes one serializer entry by its entry and display names, the class names used for
 * execution, configuration, dialog and serialization, and its stream mode. Fields are set once in
 * the constructor and are read only through getters.
 */
package emds.epi.decl.modell;

import emds.epi.decl.server.communicationengine.SerializerMode;

public final class MessageSerializerDescriptor {
	String execClass;
	String configClass;
	String dialogClass;
	String entryName;
	String displayName;
	SerializerMode streamMode;
	String serializerClass;
	public MessageSerializerDescriptor (String entryName, String displayName, String execClass, String configClass, String dialogClass, SerializerMode streamMode, String serializerClass) {
		this.entryName = entryName;
		this.displayName = displayName;
		this.execClass = execClass;
		this.configClass = configClass;
		this.dialogClass = dialogClass;
		this.streamMode = streamMode;
		this.serializerClass = serializerClass;
	}
	/**
	 * Yields the entry name, not the display name, wherever the descriptor is printed or listed.
	 */
	public String toString() {
		return entryName;
	}
	public String getEntryName() {
		return entryName;
	}
	public String getDisplayName() {
		return displayName;
	}
	
	public String getExecutableClass() {
		return execClass;
	}
	
	public String getDialogClass() {
		return dialogClass;
	}
	public String getConfigClass() {
		return configClass;
	}
	public SerializerMode getStreamMode() {
		return streamMode;
	}
	public String getSerializerClass() {
		return serializerClass;
	}

}
