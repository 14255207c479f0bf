package emds.epi.decl.server.communicationengine.data;

import java.io.Serializable;

/**
 * One detail (category, key, value) of an adapter state.
 */
public class AdapterDetailInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** category of the detail */
    private String kategory;

    /** key of the detail */
    private String key;

    /** value of the detail */
    private String value;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public AdapterDetailInfo()
    {
    }

    public String getKategory()
    {
        return kategory;
    }

    public void setKategory(String kategory)
    {
        this.kategory = kategory;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
