package emds.epi.impl.modell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A scenario entry that is a file in the directory of a {@link FileContainer}.
 */
public class FileEntry implements ScenarioEntry
{
    private final File file;

    /**
     * @param file the file of the entry (it need not exist yet).
     */
    public FileEntry(File file)
    {
        this.file = file;
    }

    @Override
    public String getName()
    {
        return file.getName();
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream(file);
    }

    /**
     * Opens the file for writing; an existing content is replaced.
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return new FileOutputStream(file);
    }

    @Override
    public byte[] getContent() throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Moves this entry's file to the other entry (replacing it). A file entry is renamed; for an
     * entry of another kind the content is copied and this file deleted.
     */
    @Override
    public boolean renameTo(ScenarioEntry entry) throws IOException
    {
        if (!file.exists())
        {
            return false;
        }
        if (entry instanceof FileEntry)
        {
            File target = ((FileEntry) entry).file;
            if (target.equals(file))
            {
                return true;
            }
            if (target.exists() && !target.delete())
            {
                return false;
            }
            return file.renameTo(target);
        }
        OutputStream out = entry.getOutputStream();
        try
        {
            Files.copy(file.toPath(), out);
        }
        finally
        {
            out.close();
        }
        return file.delete();
    }

    @Override
    public boolean delete()
    {
        return file.delete();
    }

    @Override
    public boolean exists()
    {
        return file.exists();
    }

    @Override
    public String toString()
    {
        return file.getPath();
    }
}
