package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.List;

/**
 * A document of the scenario's document library (group "MediaElement"): its content, MIME type
 * and original file name, and the scenario elements it documents ({@link MediaLink}s).
 */
public class MediaElement extends ScenarioElementImpl
{
    public static final String TYPE_NAME = "MediaElement";

    private byte[] content;
    private String mimeType;
    private String fileName;
    private List<MediaLink> links = new ArrayList<MediaLink>();

    public MediaElement(String processSenarioID, long ID)
    {
        super(processSenarioID, ID);
    }

    @Override
    public String getType()
    {
        return TYPE_NAME;
    }

    @Override
    public Reference<MediaElement> getReference()
    {
        return new Reference<MediaElement>(this);
    }

    public byte[] getContent()
    {
        return content;
    }

    public void setContent(byte[] content)
    {
        this.content = content;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public List<MediaLink> getLinks()
    {
        return links;
    }

    public void setLinks(List<MediaLink> links)
    {
        this.links = links;
    }
}
