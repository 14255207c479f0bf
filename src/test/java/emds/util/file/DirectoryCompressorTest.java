/*
 * Builds a 2024/01 and 2024/02 tree under a temporary root and compresses it with a filter. The
 * filter treats "2024" as an inner node and its month folders as the entries to process, and a
 * naming function places each month's zip beside its folder. Three runs check the per-run limit,
 * the zip contents, the removal of zipped folders and appending a later file to an existing zip.
 */
package emds.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The archive compressor zips each leaf folder of a year/month tree into a zip beside it, adds
 * later files to the existing zip and removes what it zipped.
 */
class DirectoryCompressorTest
{
    @TempDir
    Path root;

    /**
     * Writes the text as UTF-8 and creates missing parent folders.
     */
    private void file(String path, String text) throws IOException
    {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Collects the entry names of a zip in sorted order; names are relative to the zipped folder,
     * e.g. "a.msg".
     */
    private static Set<String> entries(File zip) throws IOException
    {
        Set<String> names = new TreeSet<>();
        try (ZipFile zipFile = new ZipFile(zip))
        {
            zipFile.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    @Test
    void leafFoldersAreZippedWithinTheLimitAndAppendedLater() throws IOException
    {
        file("2024/01/a.msg", "a");
        file("2024/01/b.msg", "b");
        file("2024/02/c.msg", "c");
        ExtendedFileFilter months = new ExtendedFileFilter()
        {
            @Override
            public boolean isToBeProcessed(File entry)
            {
                // Only folders directly inside 2024, that is the month folders, are compressed.
                return entry.getParentFile().getName().equals("2024");
            }

            @Override
            public boolean isInnerNode(File directory)
            {
                return directory.getName().equals("2024");
            }
        };
        DirectoryCompressor compressor = new DirectoryCompressor(root.toFile(), false, months,
            dir -> new File(dir.getParentFile(), dir.getName() + ".zip"));

        // With limit 1 exactly one zip exists afterwards, so the argument bounds how many folders
        // one run compresses.
        compressor.compress(1);
        assertEquals(1, root.resolve("2024").toFile().list((d, n) -> n.endsWith(".zip")).length);

        // The second run zips the remaining month; the already zipped January folder no longer
        // exists.
        compressor.compress(10);
        File january = root.resolve("2024/01.zip").toFile();
        assertEquals(Set.of("a.msg", "b.msg"), entries(january));
        assertEquals(Set.of("c.msg"), entries(root.resolve("2024/02.zip").toFile()));
        assertFalse(root.resolve("2024/01").toFile().exists());

        // A new file lands in a recreated folder whose zip already exists. The next run adds it to
        // that zip and removes the folder again, leaving only the two zips.
        file("2024/01/d.msg", "d");
        compressor.compress(10);
        assertEquals(Set.of("a.msg", "b.msg", "d.msg"), entries(january));
        assertEquals(Set.of("01.zip", "02.zip"), Set.of(root.resolve("2024").toFile().list()));
    }
}
