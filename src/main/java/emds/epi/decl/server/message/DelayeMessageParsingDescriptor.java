package emds.epi.decl.server.message;

import emds.epi.decl.modell.MessageSerializationConfig;

import java.io.Serializable;

/**
 *
 * If the parsing of a message is not performed by the message store, than the for the parsing this
 * instance is used to describe what has to be parsed.
 *
 *
 */
public class DelayeMessageParsingDescriptor implements Serializable {

	/**
	 * Serialization also writes the configuration, so MessageSerializationConfig must be
	 * serializable too.
	 */
	private static final long serialVersionUID = 1L;

	private String ownerScenario;

	private MessageSerializationConfig configuration;

	public DelayeMessageParsingDescriptor(String ownerScenario, MessageSerializationConfig configuration) {
		super();
		this.ownerScenario = ownerScenario;
		this.configuration = configuration;
	}

	public MessageSerializationConfig getConfiguration() {
		return configuration;
	}

	public String getOwnerScenario() {
		return ownerScenario;
	}
}
