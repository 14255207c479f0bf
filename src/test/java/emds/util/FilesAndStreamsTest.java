/*
 * Tests file and stream helpers. `FileHelper` maps entry keys to file names inside numbered
 * subdirectories and reads and writes their text. `FileBackedMemoryOutputStream` moves its content
 * to a temporary file once a threshold is exceeded. Paged streams mark their own end, and the
 * wrapper streams control when `close` reaches their source. `FilePattern` and
 * `PatternReplacement` derive unique file names and renamed names.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files and streams of the message store and the file adapters: entry files, the memory buffer
 * that moves to a file, paged streams, closing rules, unique file names and name patterns.
 */
class FilesAndStreamsTest
{
    @TempDir
    Path dir;

    @Test
    void entryFilesAreDistributedAndReadBack() throws IOException
    {
        File base = dir.toFile();
        // The slash and the space in the key become underscores, giving `orders_4711_x.msg`, and
        // the file is placed in a subdirectory named `part` plus three digits; which digits is not
        // fixed by the test.
        File file = FileHelper.makeFileAndPath(base, "orders/4711 x", ".msg", "part");
        assertEquals("orders_4711_x.msg", file.getName());
        assertTrue(file.getParentFile().getName().matches("part\\d{3}"));

        // `createOuputEntry` with the same key resolves to the same file as `makeFileAndPath`, so
        // reading `file` sees this text; the umlaut and the sharp s check the UTF-8 round trip.
        FileHelper.writeTextContent(FileHelper.createOuputEntry(base, "orders/4711 x", ".msg", "part"), "gr\u00fc\u00dfe", "UTF-8");
        assertEquals("gr\u00fc\u00dfe", FileHelper.readStringContent(file, "UTF-8"));
        // An entry that does not exist fails with `IOException` instead of returning a file.
        assertThrows(IOException.class, () -> FileHelper.createInputEntry(base, "missing", ".msg", "part"));
        // Both the directory and the extension are dropped, and the dot in the directory `in.box`
        // is not mistaken for the extension.
        assertEquals("name", FileHelper.getBaseName("in.box/name.txt"));
    }

    @Test
    void memoryBufferMovesToTemporaryFile() throws IOException
    {
        // The threshold is 4 bytes: after 3 bytes no file exists yet, and after 7 bytes in total
        // exactly one temporary file exists in `dir`.
        FileBackedMemoryOutputStream out = new FileBackedMemoryOutputStream(4, dir.toFile());
        out.write("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, dir.toFile().list().length);
        out.write('d');
        out.write("efg".getBytes(StandardCharsets.US_ASCII), 0, 3);
        out.close();
        assertEquals(1, dir.toFile().list().length);
        // The count covers every byte written, 3 + 1 + 3 = 7, wherever the bytes are stored.
        assertEquals(7, out.getCount());
        try (InputStream in = out.getInputStream())
        {
            assertEquals("abcdefg", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
        // `release` deletes the temporary file, leaving the directory empty.
        out.release();
        assertEquals(0, dir.toFile().list().length);
    }

    @Test
    void pagedStreamReadsBackAndCloseSkipsTheRestOfItsPages() throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The 17 bytes are written one at a time with a page size of 4; the page format has to
        // mark its own end, because the reader below stops before the trailing `X`.
        OutputStream paged = new PagedOutputStream(buffer, 4);
        for (byte b : "hello paged world".getBytes(StandardCharsets.US_ASCII))
        {
            paged.write(b);
        }
        paged.close();
        // Writing `X` after the paged data checks that a `PagedInputStream` reads no further than
        // that data.
        buffer.write('X');

        InputStream raw = new ByteArrayInputStream(buffer.toByteArray());
        assertEquals("hello paged world", new String(new PagedInputStream(raw).readAllBytes(), StandardCharsets.US_ASCII));

        // No mark was set on the `ByteArrayInputStream`, so `reset` returns it to position 0.
        raw.reset();
        InputStream partly = new PagedInputStream(raw);
        assertEquals('h', partly.read());
        // Closing after a single byte skips the unread pages, which leaves `raw` positioned
        // exactly on `X`.
        partly.close();
        assertEquals('X', raw.read());
    }

    @Test
    void closingRulesAndCounting() throws IOException
    {
        int[] closed = { 0 };
        InputStream source = new ByteArrayInputStream(new byte[0])
        {
            @Override
            public void close()
            {
                closed[0]++;
            }
        };
        // `NonClosingStream` never passes `close` on to its source, and `IdempotentClosingStream`
        // passes on only the first of two closes.
        new NonClosingStream(source).close();
        assertEquals(0, closed[0]);
        InputStream once = new IdempotentClosingStream(source);
        once.close();
        once.close();
        assertEquals(1, closed[0]);

        CountingOutputStream counter = new CountingOutputStream();
        counter.write(new byte[5]);
        counter.write(new byte[9], 2, 3);
        counter.write(1);
        // The count is 5 + 3 + 1 = 9, because the offset-and-length write counts its length of 3,
        // not the array size of 9.
        assertEquals(9, counter.getCounter());
    }

    @Test
    void uniqueFileNamesAndNamePatterns()
    {
        String[] existing = { "test.txt", "test3.txt", "testx.txt", "other.txt" };
        // Among the existing names, `test3.txt` is the only one whose star part is a number
        // (`testx` is not), so the next free name is `test4.txt`.
        assertEquals("test4.txt", new FilePattern("test*.txt").uniqueName(existing));
        // A pattern with no star and no clash returns the name unchanged.
        assertEquals("new.txt", new FilePattern("new.txt").uniqueName(existing));
        // The second argument replaces the extension, turning `report12.csv` into `report12.xml`;
        // that name exists, so its trailing number is raised to 13.
        assertEquals("report13.xml", new FilePattern("report12.csv", "xml").uniqueName(new String[] { "report12.xml" }));

        // `getReplacement` takes no argument, so it works on the last `matches` call; `$1` is the
        // captured group and `$YYYY` the current four-digit year.
        PatternReplacement replacement = new PatternReplacement("(.*)\\.txt", "$1_$YYYY.bak");
        assertFalse(replacement.matches("a.csv"));
        assertTrue(replacement.matches("a.txt"));
        assertEquals("a_" + Calendar.getInstance().get(Calendar.YEAR) + ".bak", replacement.getReplacement());
    }
}
