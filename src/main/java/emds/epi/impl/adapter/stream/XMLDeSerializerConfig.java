/*
 * Options for XML message parsing: two flags, ignore trailing text and ignore doctype, both false
 * by default, which the XML deserializer passes on. The default content type is text/xml.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * XML message deserialization configuration
 */
public class XMLDeSerializerConfig extends MessageSerializationConfig {
	private static final long serialVersionUID = 1;
	
	private boolean ignoreTrailingText;
	private boolean ignoreDoctype;

	public boolean isIgnoreTrailingText() {
		return ignoreTrailingText;
	}

	public void setIgnoreTrailingText(boolean ignoreTrailingText) {
		this.ignoreTrailingText = ignoreTrailingText;
	}

	public boolean isIgnoreDoctype() {
		return ignoreDoctype;
	}

	/**
	 * The parameter name differs from the field, but its value is stored as ignoreDoctype.
	 */
	public void setIgnoreDoctype(boolean addDtdInfo) {
		this.ignoreDoctype = addDtdInfo;
	}

	@Override
	public String getDefaultContentType() {
		return "text/xml";
	}

	@Override
	public int getEncodingMode() {
		return 1;
	}
}
