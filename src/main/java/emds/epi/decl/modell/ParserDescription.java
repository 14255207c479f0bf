package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.CharBuffer;

/**
 * class to describe script (input or output) parser.
 */
public class ParserDescription extends ScenarioElementImpl 
							   implements ExternalPersistence {
	
	/** this scenario elememen's type, same as the Java class's name */
	public final static String TYPE_NAME = "ParserDescription";
	
	/* info key for script language */
	public final static String LANGUAGE_PROPERTY = "ScriptLanguage";
	
	/** 
	 * constant that tells getScript contains a sequence of instructions.
	 */
	public final static String DESC_LANG1 = "DescLang1";
	
	/** 
	 * constant that tells getScript contains a tree structure description.
	 */
	public final static String TREE_STRUCT1 = "TreeStruct1";
	
    /**
     * Script encoding used for reading and writing the script.
     */
    private final static String scriptEncoding = "ISO-8859-1";
	
	/** the actual script text lines */
	private String script;
	
	/**
	 * script language. 
	 */
	private String language;
	
	/**
	 * Constructor.
	 * @param processSenarioID the ScenarioIdentifier of the
	 *        owning Process or the ScenarioIdentifier if no
	 *        process for this ParserDescription is defined.
	 * @param ID numerical ID of this ScenarioElement.
	 */
	public ParserDescription( String processSenarioID, long ID) {
		super( processSenarioID, ID);
	}
	
	/** 
	 * {@inheritDoc}
	 * @return {@code ParserDescription}
	 */
	@Override
	public String getType() {
		return ParserDescription.TYPE_NAME;
	}

    /** 
     * Return a reference to this ParserDescription.
     *{@inheritDoc}
     */
    @Override
    public Reference<ParserDescription> getReference() {
        return new Reference<ParserDescription>( this);
    }
    
    
	/**
	 * {@inheritDoc}
	 * Add language property unless null.
	 */
    @Override
    public boolean setInfoProperties( ScenarioElementInfo info) {
        boolean changed = super.setInfoProperties(info);
        if( this.language != null) {
        	// Reports a change if either the inherited properties or the language property
        	// changed.
        	if( info.setProperty( LANGUAGE_PROPERTY, this.language))
        		changed = true;
        }
        return changed;
    }

	/**
	 * @return the script
	 */
	public String getScript() {
		return script;
	}

	/**
	 * @param script the script to set
	 */
	public void setScript(String script) {
		this.script = script;
		if( script != null) {
			// A script starting with "#ParseTree" is TREE_STRUCT1 and any other is DESC_LANG1. A
			// null script keeps the previous language.
			this.language = script.startsWith( "#ParseTree") ? TREE_STRUCT1 : DESC_LANG1;
		}
	}
	
	/**
	 * @return script language (or {@code null})
	 */
	public String getLanguage() {
		return this.language;
	}	

	/**
	 * Set langage for ParserDescription. Does not check if
	 * language matches script content.
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public void readFromExternal( InputStream in) 
		   throws EpiBaseException, IOException 
	{	
		BufferedInputStream inStream = new BufferedInputStream(in);
		Reader reader = new InputStreamReader( inStream, scriptEncoding);
		
		// When the buffer fills, read returns 0 and the buffer is copied into one twice as large:
		// 4096, 8192, 16384 and so on until read returns -1.
		int capacity = 4096;
		CharBuffer charBuffer = CharBuffer.allocate( capacity);
		
	    int count = reader.read( charBuffer);
	    while( count >= 0) {
	      if( !charBuffer.hasRemaining()) {
	        capacity *= 2;
	        CharBuffer newBuffer = CharBuffer.allocate(capacity);
	        charBuffer.flip();
	        charBuffer = newBuffer.append(charBuffer);
	      }
	      count = reader.read( charBuffer);
	    }
	    // flip limits the buffer to the characters read before converting it.
	    setScript( charBuffer.flip().toString());
	    // Closing the reader also closes the stream passed in.
	    reader.close();
	}

	@Override
	public void writeToExternal( OutputStream out) 
		   throws EpiBaseException, IOException 
	{	
		BufferedOutputStream outStream = new BufferedOutputStream( out);
		// Same encoding as reading, so scripts round-trip; characters outside ISO-8859-1 are
		// replaced when written.
		Writer writer = new OutputStreamWriter( outStream, scriptEncoding);
		writer.write( this.script);
		// close flushes both buffers and also closes out.
		writer.close();
	}
}
