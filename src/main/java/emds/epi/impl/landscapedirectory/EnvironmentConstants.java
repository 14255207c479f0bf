/*
 * Holds the display text and the stored value for a "not used" option; the stored value is the
 * literal "<empty>".
 */
package emds.epi.impl.landscapedirectory;

import emds.util.LocalizedStringRepository;

public class EnvironmentConstants
{
   public static final String NOT_USED_DISPLAY = LocalizedStringRepository.get("description.lt;not_usedgt;");
   public static final String NOT_USED_VALUE = "<empty>";
}
