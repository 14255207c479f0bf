package emds.epi.decl.validation;

/**
 * Severity of a validation result entry.
 */
public enum ValidationType
{
    ERROR
}
