package emds.epi.impl.modell;

import emds.epi.decl.exceptions.TechnicalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Container over a scenario zip archive (a deployment file, ".psc"), the archive counterpart of
 * {@link FileContainer}: {@link #initialize(InputStream)} reads the archive into memory, and the entries
 * are read, written, renamed and deleted there.
 * <p>
 * Archive layout (as {@link DeploymentHelper#createDeploymentFile} writes it): the entry
 * {@link DeploymentHelper#DEPLOYMENT_INFO} holds the scenario name (written with
 * {@link DataOutputStream#writeUTF(String)}); the scenario entries have flat names, like the files of a
 * {@link FileContainer}; entries in folders are the scenario documentation
 * ({@link #getDocumenatationMap()}).
 */
public class ZipContainer implements Container
{
    /** the entry of the scenario properties, holding the name when there is no deployment info. */
    private static final String PROPERTIES_ENTRY = ScenarioFileFormat.PROP_FILE_NAME;

    /** true if {@link #initialize(InputStream)} closes the stream it reads. */
    private final boolean closeStream;

    /** the scenario name. */
    private String name;

    /** the scenario entries by name, in archive order. */
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    /** the documentation entries by path: their content (byte[]). */
    private final Map<String, Object> documentation = new LinkedHashMap<String, Object>();

    /**
     * Creates an empty container; {@link #initialize(InputStream)} closes the stream it reads.
     */
    public ZipContainer()
    {
        this(true);
    }

    /**
     * Creates an empty container.
     *
     * @param closeStream true if {@link #initialize(InputStream)} closes the stream it reads, false if
     *            the caller closes it.
     */
    public ZipContainer(boolean closeStream)
    {
        this.closeStream = closeStream;
    }

    /**
     * Reads a scenario archive; the entries read before are dropped.
     *
     * @param in the archive.
     * @throws IOException if the stream cannot be read or holds no zip archive.
     */
    public void initialize(InputStream in) throws IOException
    {
        ZipInputStream zipIn = new ZipInputStream(in);
        try
        {
            String archiveName = null;
            Map<String, byte[]> readEntries = new LinkedHashMap<String, byte[]>();
            Map<String, Object> readDocumentation = new LinkedHashMap<String, Object>();
            int count = 0;
            for (ZipEntry zipEntry = zipIn.getNextEntry(); zipEntry != null; zipEntry = zipIn.getNextEntry())
            {
                count++;
                if (zipEntry.isDirectory())
                {
                    continue;
                }
                String entryName = zipEntry.getName();
                byte[] content = readAll(zipIn);
                if (DeploymentHelper.DEPLOYMENT_INFO.equals(entryName))
                {
                    archiveName = new DataInputStream(new ByteArrayInputStream(content)).readUTF();
                }
                else if (entryName.indexOf('/') >= 0 || entryName.indexOf('\\') >= 0)
                {
                    readDocumentation.put(entryName, content);
                }
                else
                {
                    readEntries.put(entryName, content);
                }
            }
            if (count == 0)
            {
                throw new ZipException("the stream holds no scenario archive (no zip entries)");
            }
            if (archiveName == null)
            {
                archiveName = readNameProperty(readEntries.get(PROPERTIES_ENTRY));
            }
            synchronized (this)
            {
                entries.clear();
                entries.putAll(readEntries);
                documentation.clear();
                documentation.putAll(readDocumentation);
                name = archiveName;
            }
        }
        finally
        {
            if (closeStream)
            {
                zipIn.close();
            }
        }
    }

    private static String readNameProperty(byte[] properties) throws IOException
    {
        if (properties == null)
        {
            return null;
        }
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(properties));
        return props.getProperty(ScenarioFileFormat.PROP_NAME);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1)
        {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * Prepares the container for a new scenario.
     *
     * @throws TechnicalException if the container already holds scenario entries.
     */
    @Override
    public synchronized void initContainer() throws TechnicalException
    {
        if (!entries.isEmpty())
        {
            throw new TechnicalException("the scenario archive " + name + " is not empty", false);
        }
    }

    @Override
    public synchronized void setName(String name)
    {
        this.name = name;
    }

    @Override
    public synchronized String getName()
    {
        return name;
    }

    @Override
    public ScenarioEntry createEntry(String path)
    {
        return new ZipScenarioEntry(path);
    }

    @Override
    public synchronized ScenarioEntry[] listEntries()
    {
        List<ScenarioEntry> result = new ArrayList<ScenarioEntry>(entries.size());
        for (String entryName : entries.keySet())
        {
            if ("lock".equals(entryName)) // ignore, as FileContainer does
            {
                continue;
            }
            result.add(new ZipScenarioEntry(entryName));
        }
        return result.toArray(new ScenarioEntry[result.size()]);
    }

    /**
     * Returns the documentation of the scenario that the archive holds: the content (byte[]) of each
     * documentation entry by its path in the archive. The map is the container's own: changes are
     * written by {@link #write(OutputStream)}.
     *
     * @return the documentation entries.
     */
    public Map<String, Object> getDocumenatationMap()
    {
        return documentation;
    }

    private synchronized byte[] getBytes(String entryName)
    {
        return entries.get(entryName);
    }

    private synchronized void putBytes(String entryName, byte[] content)
    {
        entries.put(entryName, content);
    }

    /**
     * An entry of the archive, held in memory.
     */
    private class ZipScenarioEntry implements ScenarioEntry
    {
        private final String entryName;

        ZipScenarioEntry(String entryName)
        {
            this.entryName = entryName;
        }

        @Override
        public String getName()
        {
            return entryName;
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            return new ByteArrayInputStream(getContent());
        }

        /**
         * Opens the entry for writing: the entry exists (empty) at once and gets the content
         * written on each flush and on close.
         */
        @Override
        public OutputStream getOutputStream() throws IOException
        {
            putBytes(entryName, new byte[0]);
            return new ByteArrayOutputStream()
            {
                @Override
                public void flush()
                {
                    putBytes(entryName, toByteArray());
                }

                @Override
                public void close()
                {
                    putBytes(entryName, toByteArray());
                }
            };
        }

        @Override
        public byte[] getContent() throws IOException
        {
            byte[] content = getBytes(entryName);
            if (content == null)
            {
                throw new FileNotFoundException(entryName + " (no such entry in scenario archive " + name + ")");
            }
            return content.clone();
        }

        @Override
        public boolean renameTo(ScenarioEntry entry) throws IOException
        {
            if (entry.getName().equals(entryName) && entry instanceof ZipScenarioEntry
                    && ((ZipScenarioEntry) entry).container() == ZipContainer.this)
            {
                return exists();
            }
            byte[] content;
            synchronized (ZipContainer.this)
            {
                content = entries.get(entryName);
                if (content == null)
                {
                    return false;
                }
                if (entry instanceof ZipScenarioEntry && ((ZipScenarioEntry) entry).container() == ZipContainer.this)
                {
                    entries.remove(entryName);
                    entries.put(entry.getName(), content);
                    return true;
                }
            }
            OutputStream out = entry.getOutputStream();
            try
            {
                out.write(content);
            }
            finally
            {
                out.close();
            }
            return delete();
        }

        private ZipContainer container()
        {
            return ZipContainer.this;
        }

        @Override
        public boolean delete()
        {
            synchronized (ZipContainer.this)
            {
                return entries.remove(entryName) != null;
            }
        }

        @Override
        public boolean exists()
        {
            return getBytes(entryName) != null;
        }

        @Override
        public String toString()
        {
            return name + ":" + entryName;
        }
    }
}
