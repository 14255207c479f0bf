/*
 * Holds a Java archive as a scenario element: its bytes, an archive type, the original file name,
 * three class-loading flags and its import origin. writeToExternal always writes a versioned
 * binary layout: a 0xff marker, a version byte, the type ordinal, a length-prefixed content block,
 * the flags, the file name and then the import reference and revision. readFromExternal reads that
 * layout in the same order, accepts version 1 without the import fields, and also reads an older
 * layout that has no marker. The archive type is copied into the info properties so that
 * inferForJarFile can usually answer without loading the element.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JarFile extends ScenarioElementImpl implements ExternalPersistence, ImportableScenarioElement
{
  public static final String TYPE_NAME = "JarFile";

  /**
   * Legacy streams begin with the archive type ordinal, 0 to 3 for the current constants, so 0xff
   * cannot be mistaken for one and signals the versioned layout.
   */
  final static int NEW_FORMAT_MARKER = 0xff;
  final static byte FORMAT_VERSION_V1 = 1;
  final static byte FORMAT_VERSION_V2 = 2;

  public static final String PROPERTY_ARCHIVE_TYPE = "ARCHIVETYPE";

  /**
   * Stored by ordinal in the stream, so reordering or inserting constants changes how stored
   * archives are read.
   */
  public enum ArchiveType
  {
    EXECUTABLE_MAPPING, FUNCTION_LIBRARY, PROCESS_ACTIVITY, ANY_USAGE
  };

  Reference< ? > importSource;
  long importRevision;
  
  byte[] content;
  
  private ArchiveType archiveType = ArchiveType.ANY_USAGE;
  
  private String originalFile;

  private boolean useMatInfoClasspath;
  
  private boolean useJarContentFirst;
  private boolean resolveJarInJar;

  /** Creates a new empty jar file object*/
  public JarFile (String name, long ID)
  {
    super(name, ID);
  }

  public void setUseMatInfoClasspath (boolean useMatInfoClasspath)
  {
    this.useMatInfoClasspath = useMatInfoClasspath;
  }

  public boolean isUseMatInfoClasspath ()
  {
    return useMatInfoClasspath;
  }

  public byte[] getContent ()
  {
    return content;
  }

  public void setContent (byte[] content)
  {
    this.content = content;
  }

  public ArchiveType getArchiveType ()
  {
    return archiveType;
  }

  public void setArchiveType (ArchiveType archiveType)
  {
    this.archiveType = archiveType;
  }

  /** Returns the type name for the scenario element
   * @see Reference */
  public final String getType ()
  {
    return TYPE_NAME;
  }

  /** Creates a new reference to the element.
   * @see Reference */
  public Reference<JarFile> getReference ()
  {
    return new Reference<JarFile> (this);
  }

  
  
  public static ArchiveType inferForJarFile (ScenarioElementInfo<JarFile> info, ProcessScenario scenario)
  {
    // The stored property is parsed with valueOf, which throws for an unknown name; the element is
    // loaded from the scenario only when the property is missing.
    String archiveTypeProp = info.getProperty (JarFile.PROPERTY_ARCHIVE_TYPE);
    if (archiveTypeProp != null)
      return ArchiveType.valueOf (ArchiveType.class, archiveTypeProp);

    JarFile jarFile = scenario.load (info.getReference ());
    return jarFile.getArchiveType ();
  }

  public boolean setInfoProperties (ScenarioElementInfo info)
  {
    super.setInfoProperties (info);
    // Stores the constant name, which inferForJarFile reads back.
    info.setProperty (PROPERTY_ARCHIVE_TYPE, archiveType.toString ());
    return true;
  }

  public boolean isUseJarContentFirst ()
  {
    return useJarContentFirst;
  }

  public void setUseJarContentFirst (boolean useJarContentFirst)
  {
    this.useJarContentFirst = useJarContentFirst;
  }

  public boolean isResolveJarInJar ()
  {
    return resolveJarInJar;
  }

  public void setResolveJarInJar (boolean resolveJarInJar)
  {
    this.resolveJarInJar = resolveJarInJar;
  }

  public String getOriginalFile ()
  {
    return originalFile;
  }

  public void setOriginalFile (String originalFile)
  {
    this.originalFile = originalFile;
  }

  public void readFromExternal (InputStream in) throws EpiBaseException, IOException
  {
    // The first byte decides the layout: end of stream means an empty archive, 0xff means the
    // versioned layout, and any other value is a legacy archive type ordinal.
    int formatMarker = in.read ();
    if (formatMarker == -1)
    {
      String msg = "Archive is empty: " + getName ();
      throw new TechnicalException (msg, false);
    }
    else if (formatMarker == NEW_FORMAT_MARKER)
    {
      int version = in.read ();
      if (version != FORMAT_VERSION_V2 && version != FORMAT_VERSION_V1)
      {
        String msg = String.format ("Invalid version %d for archive %s", version, getName ());
        throw new TechnicalException (msg, false);
      }
      
      archiveType = ArchiveType.values ()[in.read ()];
      int length = StreamHelper.readInt (in);
      // A length of zero, which writeToExternal emits for null content, leaves content as it was
      // rather than setting an empty array.
      if (length > 0)
        content = StreamHelper.read (in, length);
      // The three flags and the file name must be read in exactly the order writeToExternal writes
      // them.
      resolveJarInJar = StreamHelper.readBoolean (in);
      useJarContentFirst = StreamHelper.readBoolean (in);
      useMatInfoClasspath = StreamHelper.readBoolean (in);
      originalFile = StreamHelper.readString (in);
      // Version 1 streams end after originalFile, so the import source and revision keep their
      // previous values.
      if (version == FORMAT_VERSION_V2)
      {
        importSource = StreamHelper.readReference (in, JarFile.class);
        importRevision = StreamHelper.readLong (in);
      }
    }
    else
    {
      // In the legacy layout the first byte itself is the type ordinal and all remaining bytes are
      // the content.
      archiveType = ArchiveType.values ()[formatMarker];
      content = StreamHelper.readContent (in);
    }
  }

  public void writeToExternal (OutputStream out) throws IOException
  {
    out.write (NEW_FORMAT_MARKER);
    // Always writes version 2, so the import fields are written even when the element was read
    // from a version 1 or legacy stream.
    out.write (FORMAT_VERSION_V2);
    out.write (archiveType.ordinal ());
    if (content != null)
    {
      StreamHelper.writeInt (out, content.length);
      out.write (content);
    }
    else
      StreamHelper.writeInt (out, 0);
    StreamHelper.writeBoolean (out, resolveJarInJar);
    StreamHelper.writeBoolean (out, useJarContentFirst);
    StreamHelper.writeBoolean (out, useMatInfoClasspath);
    StreamHelper.writeString (out, originalFile);
    
    // Writes the import source as its qualified name, or null when the element was not imported,
    // followed by the revision, which is 0 when it was never set.
    StreamHelper.writeString (out, importSource != null ? importSource.getQualifiedName ().toString () : null);
    StreamHelper.writeLong (out, importRevision);
  }

  public void changeReferences (String scenarioIdentifier)
  {
  }

  @Override
  public void importFromOtherScenario (ScenarioElement other) throws EpiBaseException
  {
    if (getClass () != other.getClass ())
    {
      String message = "Invalid environment entry supplied. The elements must have the same type";
      throw new ConfigurationException (message);
    }
    JarFile jarOther = (JarFile) other;
    importRevision = other.getRevisionNumber ();
    importSource = other.getReference ();
    
    
    // The content array is shared with the other element rather than copied.
    content = jarOther.content;
    archiveType = jarOther.archiveType;
    originalFile = jarOther.originalFile;
  
    useMatInfoClasspath = jarOther.useMatInfoClasspath;
    useJarContentFirst = jarOther.useJarContentFirst;
    resolveJarInJar = jarOther.resolveJarInJar;
  }

  public Reference< ? > getImportSource ()
  {
    return importSource;
  }

  public boolean isImported ()
  {
    return importSource != null;
  }

  public long getImportRevision ()
  {
    return importRevision;
  }

}
