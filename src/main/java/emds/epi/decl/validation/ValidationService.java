package emds.epi.decl.validation;

/**
 * The validation service of the designer; single validations (for example "XMLSchema") can be
 * switched off while a bulk change runs and switched on again afterwards.
 */
public interface ValidationService
{
    /**
     * Switches off the validation of the given kind.
     */
    void disableValidation(String validationName);

    /**
     * Switches the validation of the given kind on again.
     */
    void enableValidation(String validationName);
}
