package emds.epi.decl.modell.wadl;

/**
 * An allowed value of a WADL parameter (the WADL {@code option} element): the value and, for
 * a parameter that selects a representation, the media type it stands for.
 */
public class Option
{
    private String value;
    private String mediaType;

    /**
     * @param value the allowed value.
     */
    public Option(String value)
    {
        this.value = value;
    }

    /**
     * Copy constructor.
     *
     * @param src the option to copy.
     */
    public Option(Option src)
    {
        this.value = src.value;
        this.mediaType = src.mediaType;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * @return the media type, or null.
     */
    public String getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(String mediaType)
    {
        this.mediaType = mediaType;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
