package emds.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message texts by key in the language of the server: the texts live in the resource bundle
 * {@code emds/util/localized_strings.properties} (English) and its language variants, and are
 * {@link MessageFormat} patterns for the arguments the callers pass. A key without text (for example a plain
 * display name read from a type description file) stands for itself.
 */
public final class LocalizedStringRepository
{
    /** base name of the message bundle */
    static final String BUNDLE_NAME = "emds.util.localized_strings";

    private static final Logger logger = Logger.getLogger(LocalizedStringRepository.class.getName());

    /** the texts of the current language, loaded on first use */
    private static volatile ResourceBundle bundle;

    /** whether the bundle of the current language was looked for */
    private static volatile boolean loaded;

    /** the current language */
    private static volatile Locale locale = Locale.ENGLISH;

    private LocalizedStringRepository()
    {
    }

    /**
     * Switches to a language. Without a bundle for it the English texts are used.
     *
     * @param language the language code, like "en", "de" or "de_DE"; null or empty for English
     */
    public static synchronized void initialize(String language)
    {
        Locale newLocale = Locale.ENGLISH;
        if (language != null && language.trim().length() > 0)
        {
            newLocale = Locale.forLanguageTag(language.trim().replace('_', '-'));
            if (newLocale.getLanguage().isEmpty())
            {
                logger.log(Level.WARNING, "unknown language " + language + ", using English");
                newLocale = Locale.ENGLISH;
            }
        }
        locale = newLocale;
        bundle = loadBundle(newLocale);
        loaded = true;
    }

    /**
     * Returns the text of a key.
     *
     * @param key the key
     * @return the text, the key itself if it has no text, null if the key is null
     */
    public static String get(String key)
    {
        return get(key, (Object[]) null);
    }

    /**
     * Returns the text of a key with the arguments filled into its placeholders {0}, {1} ...
     *
     * @param key the key
     * @param args the arguments
     * @return the formatted text; for a key without text the key itself followed by the arguments in brackets;
     *         null if the key is null
     */
    public static String get(String key, Object... args)
    {
        if (key == null)
        {
            return null;
        }
        Object[] arguments = args != null ? args : new Object[0];
        String pattern = lookup(key);
        if (pattern == null)
        {
            return fallback(key, arguments);
        }
        try
        {
            return new MessageFormat(pattern, locale).format(arguments);
        }
        catch (IllegalArgumentException e)
        {
            logger.log(Level.FINE, "cannot format text of key " + key, e);
            return fallback(pattern, arguments);
        }
    }

    /**
     * Looks a key up in the bundle of the current language.
     *
     * @param key the key
     * @return its text or null
     */
    private static String lookup(String key)
    {
        if (!loaded)
        {
            synchronized (LocalizedStringRepository.class)
            {
                if (!loaded)
                {
                    bundle = loadBundle(locale);
                    loaded = true;
                }
            }
        }
        ResourceBundle current = bundle;
        if (current == null)
        {
            return null;
        }
        try
        {
            return current.getString(key);
        }
        catch (MissingResourceException e)
        {
            logger.log(Level.FINE, "no text for key " + key);
            return null;
        }
    }

    /**
     * The text used for a key without text: the key, followed by the arguments in brackets if there are any.
     *
     * @param text the key or unformattable text
     * @param args the arguments
     * @return the text
     */
    private static String fallback(String text, Object[] args)
    {
        if (args.length == 0)
        {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length() + 16 * args.length);
        builder.append(text).append(" [");
        for (int i = 0; i < args.length; i++)
        {
            if (i > 0)
            {
                builder.append(", ");
            }
            builder.append(args[i]);
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Loads the bundle of a language, falling back to the base (English) bundle.
     *
     * @param newLocale the language
     * @return the bundle or null if none is on the class path
     */
    private static ResourceBundle loadBundle(Locale newLocale)
    {
        ClassLoader loader = LocalizedStringRepository.class.getClassLoader();
        try
        {
            return ResourceBundle.getBundle(BUNDLE_NAME, newLocale, loader,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        }
        catch (MissingResourceException e)
        {
            logger.log(Level.SEVERE, "message bundle " + BUNDLE_NAME + " not found, keys are shown instead of texts");
            return null;
        }
    }
}
