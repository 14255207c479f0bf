package emds.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.DecimalFormat;

/**
 * Helper methods to read and write content to and from files.
 * 
 */
public abstract class FileHelper {

    /**
     * Read the whole content of the file.
     * 
     * @param infile
     * @return an array, which contains the whole file content. 
     * @throws IOException is thrown in case of read problems.
     */
    public static byte[] readContent(File infile) throws IOException
    {
        // The buffer is sized from the file length at the time of the call.
        int contentLength = (int)infile.length();
        byte[] bytes = new byte[contentLength];
        
        FileInputStream in = new FileInputStream(infile);
        int length = 0;
        // read may return fewer bytes than requested, so the loop continues until the buffer is
        // full or no more data comes.
        for(int offset = 0, rest = contentLength; rest > 0 && (length = in.read(bytes, offset, rest)) > 0;
        				offset = offset + length, rest = rest - length);
        
        in.close();
        return bytes;
    }
    
    /**
     * Read data from a text based file.
     * 
     * @param infile
     * @return The text content of the provided file.
     * @throws IOException	is thrown in case of problems.
     */
    public static String readStringContent(File infile) throws IOException
    {
        long fileLength = infile.length();
        FileReader in = new FileReader(infile); 
        // File length in bytes is used as the maximum number of chars to read.
        return readStringContent((int)fileLength, in);
    }

	/**
	 * Read text of a defined encoding from a file.
	 * 
	 * @param infile
	 * @param encoding
	 * @return The text, contain in the file.
	 * @throws IOException	is thrown in case of problems.
	 */
	public static String readStringContent(File infile, String encoding) throws IOException
	{
        long fileLength = infile.length();
        InputStreamReader in = new InputStreamReader(new FileInputStream(infile), encoding); 
        return readStringContent((int)fileLength, in);
	}
    
	private static String readStringContent(int maxLength, Reader in) throws IOException
	{
		// maxLength caps how many chars are read. Anything beyond it is left unread.
		char[] chars = new char[maxLength];
		
        int offset = 0;
        int length = 0;
        for(int rest = maxLength; rest > 0 && (length = in.read(chars, offset, rest)) > 0;
				offset = offset + length, rest = rest - length); // Read all the content from the file.
        
        in.close();
        // Only the chars actually read are used, so a shorter decoded text gets no padding.
        return new String(chars, 0, offset);
	}

	/**
	 * Write the provided text into the file.
	 * 
	 * @param outfile  In the file.
	 * @param content  Content of the text.
	 * @throws IOException is thrown in case of problems.
	 */
	public static void writeTextContent(File outfile, String content) throws IOException
    {
        // FileWriter uses the platform default encoding. The overload with an encoding parameter
        // fixes it.
        FileWriter writer = new FileWriter(outfile);
        writer.write(content);
        writer.close();
    }
    
    /**
     * Write text of a given encoding into the provided file.
     * 
     * @param outfile	In the file
     * @param content 	Content of the text
     * @param encoding 	Characterset to use
     * @throws IOException	is thrown in case of problems.
     */
	public static void writeTextContent(File outfile, String content, String encoding) throws IOException
    {
		// The stream is closed by the called method through its writer.
		writeTextContent(new FileOutputStream(outfile), content, encoding);
    }

	/**
	 * Write a text of a given encoding into a provided stream.
	 * 
	 * @param outStream Stream, to write into.
	 * @param content Text content.
	 * @param encoding Characterset to use.
	 * @throws IOException Is thrown in case of problems.
	 */
	public static void writeTextContent(OutputStream outStream, String content, String encoding) throws IOException
	{
        OutputStreamWriter writer = new OutputStreamWriter(outStream, encoding);
        writer.write(content);
        // Closing the writer also closes outStream.
        writer.close();
	}
    
    /**
     * Normalize a filename. Replace any invalid letter with '_'.
     * 
     * @param fileName
     * @return The normalized filename
     */
    public static String normalizeName(String fileName)
    {
        StringBuilder builder = new StringBuilder();

        for(int i=0; i<fileName.length(); i++)
        {
            char c = fileName.charAt(i);
            // Only dots, letters and digits are kept, including non-ASCII letters. For example, "a
            // b/c.txt" becomes "a_b_c.txt".
            if(c == '.' || Character.isLetterOrDigit(c))
            {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }

        return builder.toString();
    }

    /**
     * Get the name of the file (without the extension).
     * 
     * @param filePath
     * @return The name.
     */
    public static String getBaseName(String filePath)
    {
    	int pIdx = filePath.lastIndexOf('.');
    	
    	// A dot before the last separator belongs to a directory, as in "dir.v1/file", so the name
    	// has no extension.
    	if(pIdx < 0 || pIdx < Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')))
    	{
	    	// Without an extension the result is everything after the last separator.
	    	int sIdx = filePath.lastIndexOf('/');
	    	if(sIdx < 0)
	    	{
	    		sIdx = filePath.lastIndexOf('\\');
	    	}
	    	
	    	if(sIdx < 0)
	    	{
	    		return filePath;
	    	}
	    	
	    	return filePath.substring(sIdx+1);
    	}
    	
    	// With an extension, only the last one is cut. For example, "dir/file.txt" gives "file"
    	// and "file.tar.gz" gives "file.tar".
    	int sIdx = filePath.lastIndexOf('/', pIdx);
    	if(sIdx < 0)
    	{
    		sIdx = filePath.lastIndexOf('\\', pIdx);
    	}
    	if(sIdx < 0)
    	{
    		return filePath.substring(0, pIdx);
    	}
    	
    	return filePath.substring(sIdx+1, pIdx);
    }
    
    /**
     * The default formatter for the sub-subDirs.
     */
	private static DecimalFormat highValue = new DecimalFormat("000"); 
    
    /**
     * Build a hash value for the process identifier.
     *
     * @param processIdentifier The identifier which should get an hash value.
     * @return The hash for this identifier.
     */
    private static int obtainOrchestraHash(String processIdentifier)
    {
        // Same polynomial as String.hashCode. For "ab" it gives 31*97 + 98 = 3105. Overflow wraps,
        // so h can be negative.
        int h = 0;
        int len = processIdentifier.length();
        
        char val[] = processIdentifier.toCharArray();
        
        for (int i = 0; i < len; i++)
        {
            h = 31*h + val[i];
        }        
        return h;
    }

    /**
     * Build a file entry for the provided data.
     *
     * @param basePath Path to create above.
     * @param processIdentifier Identifier of the entry.
     * @param ending Endstring of the file.
     * @param distributeName Name, used for distributed data.
     */
    public static File makeFileAndPath(File basePath, String processIdentifier, String ending, String distributeName)
    {
    	// Separators are replaced before hashing, so the bucket and the file name are derived from
    	// the same string.
    	processIdentifier = processIdentifier.replace('/', '_');
    	processIdentifier = processIdentifier.replace('\\', '_');
    	
        if(distributeName!=null)
        {
        	// The remainder lies in -249..249, and taking abs afterwards gives a bucket in 0..249.
        	// For "ab" this is 3105 % 250 = 105.
        	int dirID = Math.abs(obtainOrchestraHash(processIdentifier) % 250);

        	// The "000" format pads the bucket to three digits, so bucket 7 becomes distributeName
        	// + "007".
        	File subDir = new File(basePath, distributeName+highValue.format(dirID));
            // This path is used for reading as well as writing, so a lookup can also create the
            // bucket directory.
            if(!subDir.exists()) subDir.mkdirs();
            
            basePath = subDir;
        }
        
        return new File(basePath, normalizeName(processIdentifier) + ending);
    }

    /**
     * Create an output for the provided data.
     * 
     * @param basePath Path to create above.
     * @param identifier Name of the entry.
     * @param ending Suffix of the entry.
     * @param distributeName Name, used for distributed data.
     * @return The output stream.
     * @throws IOException Is thrown in case of problems.
     */
    public static OutputStream createOuputEntry(File basePath, String identifier, String ending, String distributeName) throws IOException
    {
    	return new FileOutputStream(makeFileAndPath(basePath, identifier, ending, distributeName));
    }
    
    /**
     * Create a reader of this entry.
     * 
     * @param basePath	Path to open the file.
     * @param identifier Name of the entry.
     * @param ending Suffix of the entry.
     * @param distributeName	Name, used for distributed data.
     * @return The input stream.
     * @throws IOException Is thrown in case of problems.
     */
    public static InputStream createInputEntry(File basePath, String identifier, String ending, String distributeName) throws IOException
    {
    	File file = makeFileAndPath(basePath, identifier, ending, distributeName);
    	if(!file.exists())
    	{
    		throw new IOException("Failed to open file: "+file.getPath()+"/"+file.getName());
    	}
    	
    	return new FileInputStream(file);
    }
}
