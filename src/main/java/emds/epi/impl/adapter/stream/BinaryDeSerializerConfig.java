/*
 * Configures binary deserialization with an optional MIME type made of primary type, subtype and
 * charset. When both type parts are set, they are combined into the default content type.
 * Otherwise the inherited default applies, and an empty primary type marks the content as
 * automatic.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

import javax.mail.internet.ContentType;

public class BinaryDeSerializerConfig extends MessageSerializationConfig {
	private static final long serialVersionUID = 1;

	private String primaryType;
	private String subType;
	private String charset;
	
	@Override
	public String getDefaultContentType() {
		if (hasValue(primaryType) && hasValue(subType))
			return toContentType(primaryType, subType, charset);
		return super.getDefaultContentType();
	}
	
	/**
	 * Builds the header with javax.mail ContentType, adding the charset parameter only for primary
	 * type "text". For example, text, plain, UTF-8 gives text/plain; charset=UTF-8, while image,
	 * png, UTF-8 gives image/png. primaryType must not be null.
	 */
	public static final String toContentType(String primaryType, String subType, String charset) {
		javax.mail.internet.ContentType contentType = new ContentType();
		contentType.setPrimaryType(primaryType);
		if (hasValue(subType)) {
			contentType.setSubType(subType);
		}
		if (primaryType.equals("text") && hasValue(charset)) {
			contentType.setParameter("charset", charset);
		}
		return contentType.toString();
	}

	public String getPrimaryType() {
		return primaryType;
	}

	public void setPrimaryType(String primaryType) {
		this.primaryType = primaryType;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Treats null and the empty string alike.
	 */
	private final static boolean hasValue(String text) {
		return (text != null) && (text.length() > 0);
	}
	
	public boolean isAutomaticContent() {
		return !hasValue(primaryType);
	}
}
