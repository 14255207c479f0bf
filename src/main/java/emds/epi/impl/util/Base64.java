package emds.epi.impl.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 encoding and decoding (RFC 4648 alphabet) of binary message content and credentials. Encoding can
 * compress with GZIP first; decoding unpacks GZIP data by default, unless told not to.
 */
public final class Base64
{
    /** no options */
    public static final int NO_OPTIONS = 0;

    /** compress the data with GZIP before encoding */
    public static final int GZIP = 2;

    private static final Logger logger = Logger.getLogger(Base64.class.getName());

    private Base64()
    {
    }

    /**
     * Encodes bytes.
     *
     * @param source the bytes
     * @return the encoded text, in one line
     */
    public static String encodeBytes(byte[] source)
    {
        return encodeBytes(source, NO_OPTIONS);
    }

    /**
     * Encodes bytes with options.
     *
     * @param source the bytes
     * @param options {@link #GZIP} or {@link #NO_OPTIONS}
     * @return the encoded text, in one line
     */
    public static String encodeBytes(byte[] source, int options)
    {
        byte[] data = source;
        if ((options & GZIP) != 0)
        {
            try
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (GZIPOutputStream zip = new GZIPOutputStream(buffer))
                {
                    zip.write(source);
                }
                data = buffer.toByteArray();
            }
            catch (IOException e)
            {
                // cannot happen in memory
                throw new IllegalStateException("failed to compress", e);
            }
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes a text; if the decoded bytes are GZIP data, they are unpacked.
     *
     * @param text the encoded text; white space is ignored
     * @return the bytes, or null if the text is null or no valid Base64
     */
    public static byte[] decode(String text)
    {
        return decode(text, true);
    }

    /**
     * Decodes a text.
     *
     * @param text the encoded text; white space is ignored
     * @param gunzip whether GZIP data is unpacked
     * @return the bytes, or null if the text is null or no valid Base64
     */
    public static byte[] decode(String text, boolean gunzip)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder compact = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c))
            {
                compact.append(c);
            }
        }
        byte[] data;
        try
        {
            data = java.util.Base64.getDecoder().decode(compact.toString());
        }
        catch (IllegalArgumentException e)
        {
            logger.log(Level.FINE, "invalid Base64 text", e);
            return null;
        }
        if (gunzip && data.length >= 2 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B)
        {
            try (GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(data)))
            {
                return zip.readAllBytes();
            }
            catch (IOException e)
            {
                // not GZIP after all: keep the bytes as they are
                logger.log(Level.FINE, "data with GZIP header is no GZIP data", e);
            }
        }
        return data;
    }
}
