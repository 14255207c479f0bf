/*
 * Holds the XML serializer's settings and normalizes two of them as they are set. The processing
 * instruction and the document type declaration are stored without their markup delimiters, so the
 * serializer can wrap them again as "<?...?>" and "<!DOCTYPE ...>". Unset values stay null, which
 * the serializer reads as not configured.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * Holds the configuration for a XML serializer
 */
public class XMLSerializerConfig extends MessageSerializationConfig
{
    private static final long serialVersionUID = 1L;
    
    private String encoding;
    private String processingInstruction;
    private String dtDeclaration;
    private boolean useDoctypeFromMsgProps;
    private boolean insertNewlines;
    private String mimeTyp;
    private boolean writeEntityEscapes;
    private boolean useDefaultNamespace;
    
    /**
     * Returns the same field as getEncoding, so both return null when no encoding was set.
     */
    @Override
    public String getDefaultEncoding()
    {
        return encoding;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }
    
    @Override
    public String getDefaultContentType()
    {
        if (mimeTyp == null)
        {
            return "text/xml";
        }

        return mimeTyp;
    }
    
    public void setDefaultContentType(String mimeTyp)
    {
        this.mimeTyp = mimeTyp;
    }

    /**
     * Trims the value and strips the surrounding "<?" and "?>"; for example, "  <?xml-stylesheet
     * href='a.xsl'?> " is stored as "xml-stylesheet href='a.xsl'".
     */
    public void setProcessingInstruction(String pi)
    {
        if (pi != null)
        {
            pi = pi.trim();
            if (pi.startsWith("<?"))
            {
                pi = pi.substring(2);
            }
            if (pi.endsWith("?>"))
            {
                pi = pi.substring(0, pi.length() - 2);
            }
            pi = pi.trim();
            if (pi.length() == 0)
            {
                pi = null;
            }
            else
            {
                // A value with no space, such as "<?target?>" reduced to "target", is stored as
                // null, so no instruction is written.
                if (pi.indexOf(' ') < 0)
                {
                    // not a valid processing instruction
                    pi = null;
                }
            }
        }
        processingInstruction = pi;
    }
    
    public String getProcessingInstruction()
    {
        return processingInstruction;
    }

    public String getDtDeclaration()
    {
        return dtDeclaration;
    }
    
    public void setDtDeclaration(String dtDecl)
    {
        if (dtDecl != null)
        {
            dtDecl = dtDecl.trim();
            // 9 is the length of "<!DOCTYPE"; for example, "<!DOCTYPE note SYSTEM 'note.dtd'>" is
            // stored as "note SYSTEM 'note.dtd'".
            if (dtDecl.startsWith("<!DOCTYPE"))
            {
                dtDecl = dtDecl.substring(9);
            }
            if (dtDecl.endsWith(">"))
            {
                dtDecl = dtDecl.substring(0, dtDecl.length() - 1);
            }
            dtDecl = dtDecl.trim();
            if (dtDecl.length() == 0)
            {
                // An empty or whitespace-only declaration becomes null, so the serializer writes
                // no DOCTYPE from the configuration.
                dtDecl = null;
            }
        }
        dtDeclaration = dtDecl;
    }
    
    public boolean isUseDoctypeFromMsgProps()
    {
        return useDoctypeFromMsgProps;
    }

    public void setUseDoctypeFromMsgProps(boolean useDoctypeFromMsgProps)
    {
        this.useDoctypeFromMsgProps = useDoctypeFromMsgProps;
    }

    public boolean isInsertNewlines()
    {
        return insertNewlines;
    }

    public void setInsertNewlines(boolean insertNewlines)
    {
        this.insertNewlines = insertNewlines;
    }
    
    public void setWriteEntityEscapes(boolean writeEntityEscapes)
    {
        this.writeEntityEscapes = writeEntityEscapes;
    }
    
    public boolean isWriteEntityEscapes()
    {
        return writeEntityEscapes;
    }

    public boolean isUseDefaultNamespace()
    {
        return useDefaultNamespace;
    }

    public void setUseDefaultNamespace(boolean useDefaultNamespace)
    {
        this.useDefaultNamespace = useDefaultNamespace;
    }
}
