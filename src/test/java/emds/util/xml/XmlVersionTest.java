package emds.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * XML 1.1 documents are turned into XML 1.0 (forbidden characters replaced, the others kept) and
 * XML 1.0 declarations are read as 1.1.
 */
class XmlVersionTest
{
    private static String to10(String xml) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XML11To10Converter(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), out, "UTF-8")
            .convertXMLDocument();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void xml11BecomesXml10() throws IOException
    {
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a t=\"&#x41;&#66;\">&#9670;x&#9670;"
            + "<![CDATA[p\u25c6q]]></a>",
            to10("<?xml version=\"1.1\" encoding=\"UTF-8\"?><a t=\"&#x41;&#66;\">&#x1;x&#2;"
                + "<![CDATA[p\u0001q]]></a>"));
    }

    @Test
    void xml10DeclarationIsReadAs11() throws IOException
    {
        XML10To11Stream in = new XML10To11Stream(new ByteArrayInputStream(
            "<?xml version=\"1.0\"?><r/>".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(in.hasReplacedVersionTag());
        assertEquals("<?xml version=\"1.1\"?><r/>", new String(in.readAllBytes(), StandardCharsets.US_ASCII));

        XML10To11Stream plain = new XML10To11Stream(new ByteArrayInputStream("<r/>".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(plain.hasReplacedVersionTag());
        assertEquals("<r/>", new String(plain.readAllBytes(), StandardCharsets.US_ASCII));
    }
}
