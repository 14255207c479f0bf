/*
 * Holds shared string constants: two full HL7 namespace URIs, one EDI namespace URI, and base
 * prefixes for DICOM, xDT and HCM namespaces.
 */
package emds.util.namespace;

public class NamespaceConstants {

    public static final String DEFAULT_NAMESPACE_HL7 = "urn:emds:hl7";

	public static final String HL7ORG_NAMESPACE = "urn:hl7-org:v2xml";

    public static final String EDI_DEFAULT_NAMESPACE = "urn:emds:edi";

    public static final String DICOM_NAMESPACE_PREFIX = "http://emds.de/DICOM/";

    public static final String XDT_NAMESPACE_PREFIX = "http://xdt.ixvarex.de/";

    public static final String HCM_NAMESPACE_PREFIX = "http://emds.de/HCM/v1.2/";
}
