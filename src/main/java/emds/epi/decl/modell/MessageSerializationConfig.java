/*
 * Holds the serializer type name and parse mode used for message serialization, with fixed
 * defaults for content type and encoding and a shallow clone.
 */
package emds.epi.decl.modell;

import java.io.Serializable;

public class MessageSerializationConfig implements Serializable, Cloneable {
	public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	/**
	 * A null default encoding, so getDefaultEncoding returns null.
	 */
	public static final String DEFAULT_ENCODING = null;
	private static final long serialVersionUID = 1L;
	private String serializerTypeName;
	private int parseMode;
	/**
	 * Values for parseMode; the field starts at 0, which means parse immediately, and setParseMode
	 * does not check the range.
	 */
	public static final int MODE_PARSE_IMEDIATELY = 0;
	public static final int MODE_PARSE_ON_DEMDAND = 1;

	public static final int ENCODING_IS_STATIC = 0;
	public static final int ENCODING_IS_DYNAMIC = 1;
	public static final int ENCODING_IS_NOT_AVAILABLE = 2;
	/**
	 * Object.clone copies both fields. Because the class implements Cloneable, the catch branch
	 * and its null return are not reached.
	 */
	public MessageSerializationConfig clone() {
		try {
			return (MessageSerializationConfig) super.clone();
		}
		catch (java.lang.CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getSerializerTypeName() {
		return serializerTypeName;
	}
	public void setSerializerTypeName(String serializerTypeName) {
		this.serializerTypeName = serializerTypeName;
	}
	public String getDefaultContentType() {
		return DEFAULT_CONTENT_TYPE;
	}
	public String getDefaultEncoding() {
		return DEFAULT_ENCODING;
	}
	/**
	 * Always reports a static encoding in this class.
	 */
	public int getEncodingMode() {
		return ENCODING_IS_STATIC;
	}
    public void getReferenceElements(ProcessScenarioReader scenario, java.util.List<Reference<?>> referenceList)
	{
		
	}
	public boolean returnsMessagelist()
	{
		return false;
	}
	public int getParseMode() {
		return parseMode;
	}
	public void setParseMode(int parseMode) {
		this.parseMode = parseMode;
	}

}
