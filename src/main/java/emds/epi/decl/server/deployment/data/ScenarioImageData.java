/*
 * Serializable pair of a byte array image and a name, set together by the constructor or
 * separately by the setters.
 */
package emds.epi.decl.server.deployment.data;

import java.io.Serializable;

/**
 * The archive (.psc) of a scenario and the scenario's name.
 */
public class ScenarioImageData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private byte[] image;
    private String name;

    public ScenarioImageData()
    {
    }

    public ScenarioImageData(byte[] image, String name)
    {
        // The array is stored as passed, not copied, so later writes by the caller show up through
        // getImage.
        this.image = image;
        this.name = name;
    }

    public byte[] getImage()
    {
        return image;
    }

    public void setImage(byte[] image)
    {
        this.image = image;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
