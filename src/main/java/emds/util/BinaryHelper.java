package emds.util;

import java.nio.charset.Charset;

/**
 * Hilfsfunktionen fuer die Handhabung von Binaerdaten
 */
public class BinaryHelper
{
    /** UTF-8 Charset */
    public static Charset UTF8_CHARSET = Charset.forName("UTF-8");


    /**
     * convert string into byte array
     * 
     * @param text text
     * @return byte array
     */
    public static byte[] Utf8StringToBytes(String text)
    {
        return text.getBytes(UTF8_CHARSET);
    }


    /**
     * convert bytes into utf-8 text
     * 
     * @param bytes bytes
     * @return string
     */
    public static String Utf8BytesToString(byte[] bytes)
    {
        return new String(bytes, UTF8_CHARSET);
    }


    /**
     * convert an byte array into a hex string
     * 
     * @param bytes array of bytes
     * @return string with hex values (upper case)
     */
    public static String byteArrayToHexString(byte[] bytes)
    {
        return byteArrayToHexString(bytes, true);
    }


    /**
     * convert an byte array into a hex string
     * 
     * @param bytes array of bytes
     * @param returnUpperCase to write upper case
     * @return string with hex values
     */
    public static String byteArrayToHexString(byte[] bytes, boolean returnUpperCase)
    {
        StringBuilder builder = new StringBuilder(bytes.length);
        byteArrayToHexString(bytes, builder);
        String str = builder.toString();
        if (returnUpperCase)
        {
            return str.toUpperCase();
        }
        return str;
    }


    /**
     * Appends two lower-case hex digits per byte; upper case is applied only by the String
     * variant.
     */
    public static void byteArrayToHexString(byte[] bytes, StringBuilder builder)
    {
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking turns the signed byte into 0..255: -1 becomes 255 and prints "ff", not
            // "ffffffff".
            int b = bytes[i] & 0xff;
            String s = Integer.toHexString(b);
            // Pads to two digits: 10 prints as "0a".
            if (s.length() < 2)
            {
                builder.append("0");
            }
            builder.append(s);
        }
    }


    /**
     * convert a hex string to a byte array
     * 
     * @param hex string
     * @return byte array
     */
    public static byte[] hexStringToByteArray(String hex)
    {
        return hexStringToByteArray(hex, 0, hex.length());
    }


    /**
     * convert a hex string to a byte array
     * 
     * @param hex string with hex value
     * @param offset offset within the string
     * @param stringLength length of string to convert
     * @return byte array
     */
    public static byte[] hexStringToByteArray(String hex, int offset, int stringLength)
    {
        // An odd length drops the last character: "ABC" gives the single byte 0xAB. Digits are
        // classified only by comparing with '9' and 'F', so the input must hold only 0-9, A-F or
        // a-f.
        int numberOfBytes = stringLength / 2;
        byte[] bytes = new byte[numberOfBytes];
        for (int bidx = 0; bidx < numberOfBytes; bidx++)
        {
            char highc = hex.charAt(offset++);
            int high;
            if (highc <= '9')
            {
                high = highc - '0';
            }
            else if (highc <= 'F')
            {
                high = highc - 'A' + 10;
            }
            else
            {
                high = highc - 'a' + 10;
            }

            char lowc = hex.charAt(offset++);
            int low;
            if (lowc <= '9')
            {
                low = lowc - '0';
            }
            else if (lowc <= 'F')
            {
                low = lowc - 'A' + 10;
            }
            else
            {
                low = lowc - 'a' + 10;
            }

            // Example: "7f" gives 7 * 16 + 15 = 127. "ff" gives 255, which the cast stores as -1.
            int bval = (high << 4) + low;
            bytes[bidx] = (byte)bval;
        }

        return bytes;
    }


    /**
     * show byte with ASCII value in case of visible characters
     * 
     * @param codePoint Format und return a byte in a representation that looks good in logfiles
     * @return byte as readable string
     */
    public static String formatByte(int codePoint)
    {
        StringBuilder builder = new StringBuilder(20);
        formatByte(codePoint, builder);
        return builder.toString();
    }


    public static void formatByte(int codePoint, StringBuilder builder)
    {
        // Space, letters and digits (including Latin-1 letters) print as themselves. Everything
        // else prints as 0x plus at least two upper-case digits: 10 gives "0x0A".
        if (codePoint == (int)' ' || Character.isLetterOrDigit(codePoint))
        {
            builder.append((char)codePoint);
        }
        else
        {
            builder.append("0x");
            String hexStr = Integer.toHexString(codePoint).toUpperCase();
            if (hexStr.length() < 2)
            {
                builder.append('0');
            }
            builder.append(hexStr);
        }
    }


    /**
     * Every byte is followed by a comma, the last one included: "A,0x0A,". startIdx + len must
     * stay within the array.
     */
    public static String formatBytes(byte[] bytes, int startIdx, int len)
    {
        StringBuilder builder = new StringBuilder(20);
        for (int idx = startIdx; idx < startIdx + len; idx++)
        {
            formatByte(((int)bytes[idx]) & 0xff, builder);
            builder.append(',');
        }
        return builder.toString();
    }
}
