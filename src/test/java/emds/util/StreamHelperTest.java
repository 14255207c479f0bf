/*
 * Writes values with StreamHelper into a byte buffer and reads them back in the same order,
 * checking that each reader consumes what its writer produced. The tests cover the field layout of
 * archive and schema entries and content separated by a marker. They also cover typed objects
 * through writeObject and readObject, the refusal of a serialized class on reading, and
 * EOFException on short input.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.Test;

/**
 * What the scenario files and cell messages write with the stream helper reads back exactly.
 */
class StreamHelperTest
{
    @Test
    void archiveFieldsReadBackInOrder() throws IOException
    {
        // the sequence of an archive (JarFile) of a scenario file
        byte[] content = { 0x50, 0x4B, 3, 4, 0, (byte) 0xFF };
        // The reference is written as the string of its qualified name and later read with
        // readReference, so that reader must accept what writeString produced.
        Reference<ScenarioElement> source = new Reference<>("Orders", "JarFile", 12L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A byte block is stored as its length followed by the raw bytes, and is read back with
        // read(in, length).
        StreamHelper.writeInt(out, content.length);
        out.write(content);
        StreamHelper.writeBoolean(out, true);
        StreamHelper.writeBoolean(out, false);
        // Backslashes and non-ASCII characters must survive the round trip unchanged.
        StreamHelper.writeString(out, "C:\\libs\\Grüße €.jar");
        // A null string is written as well and must read back as null, not as an empty string.
        StreamHelper.writeString(out, null);
        StreamHelper.writeString(out, source.getQualifiedName().toString());
        StreamHelper.writeLong(out, 1_700_000_000_123L);
        StreamHelper.writeInt(out, -1);
        // The boundary values -1 and Long.MIN_VALUE check that sign bits round-trip.
        StreamHelper.writeLong(out, Long.MIN_VALUE);

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertArrayEquals(content, StreamHelper.read(in, StreamHelper.readInt(in)));
        assertTrue(StreamHelper.readBoolean(in));
        assertFalse(StreamHelper.readBoolean(in));
        assertEquals("C:\\libs\\Grüße €.jar", StreamHelper.readString(in));
        assertNull(StreamHelper.readString(in));
        assertEquals(source, StreamHelper.readReference(in, ScenarioElement.class));
        assertEquals(1_700_000_000_123L, StreamHelper.readLong(in));
        assertEquals(-1, StreamHelper.readInt(in));
        assertEquals(Long.MIN_VALUE, StreamHelper.readLong(in));
        // End of stream here shows the readers consumed exactly the bytes written, no more and no
        // fewer.
        assertEquals(-1, in.read());
    }

    @Test
    void contentBeforeMarkerThenImportInfo() throws IOException
    {
        // a schema (XMLSchema, MessageType): content, marker byte 0, version, import reference and revision
        byte[] schema = "<xs:schema/>".getBytes(StandardCharsets.UTF_8);
        Reference<ScenarioElement> source = new Reference<>("Orders", "XMLSchema", 7L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The content, a single 0 marker byte and a version byte 1 are written raw.
        out.write(schema);
        out.write(0);
        out.write(1);
        StreamHelper.writeReference(out, source);
        StreamHelper.writeLong(out, 42L);

        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
        // readContentUntil returns the bytes before the marker without the marker itself, and
        // consumes the marker, so the next read yields the version byte 1.
        StreamHelper.Result result = StreamHelper.readContentUntil(in, new byte[] { 0 });
        assertArrayEquals(schema, result.getContent());
        assertTrue(result.isMarkerFound());
        assertEquals(1, in.read());
        assertEquals(source, StreamHelper.readReference(in, ScenarioElement.class));
        assertEquals(42L, StreamHelper.readLong(in));

        // Without any 0 byte, the whole input is returned as content and isMarkerFound is false.
        StreamHelper.Result plain = StreamHelper.readContentUntil(
            new BufferedInputStream(new ByteArrayInputStream(schema)), new byte[] { 0 });
        assertArrayEquals(schema, plain.getContent());
        assertFalse(plain.isMarkerFound());
    }

    @Test
    void variableValuesReadBack() throws Exception
    {
        List<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        // BigDecimal 12.340 has scale 3, and BigDecimal.equals compares scale, so readObject must
        // keep it; null and an ArrayList are written among the scalar values.
        Object[] values = { "text", 17, 5_000_000_000L, true, 2.5d, new BigDecimal("12.340"),
            new Date(1_600_000_000_000L), null, list };
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (Object value : values)
        {
            StreamHelper.writeObject(out, value);
        }
        // Arrays have no value equality, so the byte array is written last and compared separately
        // with assertArrayEquals.
        StreamHelper.writeObject(out, new byte[] { 1, 2, 3 });
        // Flushing hands all written bytes to the buffer before it is copied.
        out.flush();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
        for (Object value : values)
        {
            assertEquals(value, StreamHelper.readObject(in));
        }
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) StreamHelper.readObject(in));
    }

    @Test
    void serializedValuesOfOtherClassesAreRefused() throws Exception
    {
        PropertyMap map = new PropertyMap();
        map.put("key", "value");
        Object[] values = { DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-05-01T10:00:00Z"),
            DatatypeFactory.newInstance().newDuration("P1D"), map };
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (Object value : values)
        {
            StreamHelper.writeObject(out, value);
        }
        // Writing a File succeeds; only reading it back is refused, with InvalidClassException,
        // while the three values before it still read back equal.
        StreamHelper.writeObject(out, new File("orders.xml"));
        out.flush();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
        for (Object value : values)
        {
            assertEquals(value, StreamHelper.readObject(in));
        }
        assertThrows(InvalidClassException.class, () -> StreamHelper.readObject(in));
    }

    @Test
    void truncatedStreamFails()
    {
        // Two bytes are too few for readInt, and read with a length of 4 on three bytes fails
        // instead of returning a short array.
        assertThrows(EOFException.class, () -> StreamHelper.readInt(new ByteArrayInputStream(new byte[] { 0, 0 })));
        assertThrows(EOFException.class, () -> StreamHelper.read(new ByteArrayInputStream(new byte[3]), 4));
    }
}
