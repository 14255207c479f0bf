/*
 * Names the message formats known to the model, one constant each.
 */
package emds.epi.decl.modell;

public enum MessageFormat {
	XML, INTERNAL, CSV, HL7, EDI, HCM, DICOM, XDT, JSON
}
