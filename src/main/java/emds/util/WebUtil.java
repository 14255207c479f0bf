package emds.util;

import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Helpers for web related values such as e-mail addresses.
 */
public class WebUtil
{
    /** separators between the addresses of a list */
    private static final Pattern LIST_SEPARATOR = Pattern.compile("[,;]");

    private WebUtil()
    {
    }

    /**
     * Checks a list of e-mail addresses separated by commas or semicolons, e.g.
     * <code>a@example.org; Bob &lt;bob@example.org&gt;</code>. Every entry must be a valid address with a
     * local part and a domain.
     *
     * @param addresses the address list
     * @return true if the list holds at least one address and all of them are valid
     */
    public static boolean areValidEmailAddresses(String addresses)
    {
        if (addresses == null || addresses.trim().length() == 0)
        {
            return false;
        }
        for (String entry : LIST_SEPARATOR.split(addresses))
        {
            String address = entry.trim();
            if (address.length() == 0)
            {
                // tolerate a trailing separator or an empty slot
                continue;
            }
            if (!isValidEmailAddress(address))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidEmailAddress(String address)
    {
        try
        {
            InternetAddress internetAddress = new InternetAddress(address, true);
            internetAddress.validate();
            String plain = internetAddress.getAddress();
            int at = plain.lastIndexOf('@');
            return at > 0 && at < plain.length() - 1;
        }
        catch (AddressException e)
        {
            return false;
        }
    }
}
