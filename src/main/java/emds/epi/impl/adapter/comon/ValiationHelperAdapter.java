/*
 * Adds a validation error to the result when a channel's serializer config is a message-type
 * config that needs a message type but has none selected; configs of other kinds are not checked.
 */
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

public class ValiationHelperAdapter {

	public static void checkSerializer(StreamChannel channel,  MessageSerializationConfig serializer, ValidationResult result) {
		if (serializer instanceof MessageTypeSerializerConfig) {
			MessageTypeSerializerConfig typeSerializer = (MessageTypeSerializerConfig) serializer;
			if (typeSerializer.getMsgTypeRef() == null &&
					typeSerializer.needsMessageType()) {
				result.addResult(ValidationType.ERROR, channel.getReference(), null, serializer.getSerializerTypeName(), "no message type selected");
			}
		}
	}

}
